/*
 * The protected entries of one type, held together as a persistable message. getPersistName
 * derives the storage name from the type alone, so each type has one list; for example type HOST
 * gives the name parsed from "host" under Name.ROOT. Protobuf conversion maps the type by enum
 * name and each entry through Protected's own conversion, and decoding replaces both fields.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoMessage;
import com.melrelix.messaging.proto.ProtoSecurity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The protected hosts, or the protected users, persisted together under "/host" or "/user".
 */
public class ProtectedList implements PersistMessage<ProtectedList>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "protectedlist";

    /**
     * Defaults to HOST so that an empty list still has a type, and so a persist name, before
     * decoding.
     */
    private Protected.Type type = Protected.Type.HOST;
    private final List<Protected> values = new ArrayList<>();

    /**
     * Creates an empty list, for decoding.
     */
    public ProtectedList()
    {
    }

    public ProtectedList(Protected.Type type, Collection<Protected> values)
    {
        this.type = type;
        this.values.addAll(values);
    }

    public Protected.Type getType()
    {
        return this.type;
    }

    @Override
    public Name getPersistName()
    {
        // The lower-cased enum name: USER gives "user", parsed under the root name.
        return Name.parse(Name.ROOT, this.type.name().toLowerCase());
    }

    public List<Protected> getValues()
    {
        return this.values;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.ProtectedList.Builder toProto()
    {
        // Protected.Type names must match ProtoSecurity.Protected.Type names, since valueOf maps
        // one to the other by name and throws on a mismatch.
        ProtoMessage.ProtectedList.Builder builder = ProtoMessage.ProtectedList.newBuilder().setType(ProtoSecurity.Protected.Type.valueOf(this.type.name()));

        for (Protected value : this.values)
            builder.addValues(value.toProto());
        return builder;
    }

    @Override
    public ProtectedList fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.ProtectedList proto = ProtoMessage.ProtectedList.parseFrom(data);

        this.type = Protected.Type.valueOf(proto.getType().name());
        // Cleared before refilling so a reused list does not keep old entries.
        this.values.clear();
        for (ProtoSecurity.Protected value : proto.getValuesList())
            this.values.add(new Protected().fromProto(value));
        return this;
    }
}
