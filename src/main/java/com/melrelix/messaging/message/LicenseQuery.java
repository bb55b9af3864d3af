/*
 * Asks for a licence or for the installation id, the Type choosing which. The query sends only its
 * type, mapped to the protobuf enum by constant name. The nested Response holds either a License,
 * for USER and SERVER, or the instance string, for INSTANCE; the licence is encoded only when
 * present, while the instance string is always encoded and defaults to "".
 */
package com.melrelix.messaging.message;

import com.melrelix.core.License;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks for the licence of the user or of the servers, or for the id of this installation.
 */
public class LicenseQuery implements Message<LicenseQuery>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "licensequery";

    /**
     * Whose licence; INSTANCE asks for the installation id.
     */
    public enum Type
    {
        USER,
        SERVER,
        INSTANCE
    }

    /**
     * A query built with no argument asks for the server licence until fromProto or the
     * constructor sets another type.
     */
    private Type type = Type.SERVER;

    /**
     * Creates an empty query, for decoding.
     */
    public LicenseQuery()
    {
    }

    public LicenseQuery(Type type)
    {
        this.type = type;
    }

    public Type getType()
    {
        return this.type;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.LicenseQuery.Builder toProto()
    {
        return ProtoMessage.LicenseQuery.newBuilder().setType(ProtoMessage.LicenseQuery.Type.valueOf(this.type.name()));
    }

    @Override
    public LicenseQuery fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // A protobuf type with no local constant of the same name makes valueOf throw
        // IllegalArgumentException.
        this.type = Type.valueOf(ProtoMessage.LicenseQuery.parseFrom(data).getType().name());
        return this;
    }

    /**
     * The licence, or the installation id.
     */
    public static class Response extends com.melrelix.messaging.message.Response
    {
        /** The licence, or null. */
        private License license;
        /** The installation id, or "". */
        private String instance = "";

        public Response()
        {
        }

        /**
         * Leaves instance as "", so the encoded instance field is empty.
         */
        public Response(License license)
        {
            this.license = license;
        }

        /**
         * Leaves license null; a null instance string here makes setInstance throw
         * NullPointerException in toProto.
         */
        public Response(String instance)
        {
            this.instance = instance;
        }

        public Response(Result result)
        {
            super(result);
        }

        public License getLicense()
        {
            return this.license;
        }

        public String getInstance()
        {
            return this.instance;
        }

        @Override
        public ProtoMessage.LicenseResponse.Builder toProto()
        {
            ProtoMessage.LicenseResponse.Builder builder = ProtoMessage.LicenseResponse.newBuilder().setResult(getResult().toProto()).setInstance(this.instance);

            if (this.license != null)
                builder.setLicense(this.license.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoMessage.LicenseResponse proto = ProtoMessage.LicenseResponse.parseFrom(data);

            setResult(Result.fromProto(proto.getResult()));
            // hasLicense tells an absent licence from an empty one, so a response sent with no
            // licence decodes back to null rather than a blank License.
            this.license = proto.hasLicense() ? new License().fromProto(proto.getLicense()) : null;
            this.instance = proto.getInstance();
            return this;
        }
    }
}
