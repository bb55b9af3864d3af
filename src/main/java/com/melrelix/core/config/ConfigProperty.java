/*
 * Carries one named configuration setting as raw text in a persisted message, keyed by its name
 * under the root. The value may be null, and the protobuf form keeps that apart from an empty
 * string by leaving the field unset.
 */
package com.melrelix.core.config;

import com.melrelix.core.Name;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A configuration value persisted by the servers, set on every server when loaded.
 */
public class ConfigProperty implements PersistMessage<ConfigProperty>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "config";

    private String name;
    private String value;

    /**
     * Creates an empty property, for decoding.
     */
    public ConfigProperty()
    {
    }

    public ConfigProperty(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        return this.value;
    }

    @Override
    public Name getPersistName()
    {
        // The property name is parsed relative to Name.ROOT to form the key it is persisted under.
        return Name.parse(Name.ROOT, this.name);
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.ConfigProperty.Builder toProto()
    {
        ProtoMessage.ConfigProperty.Builder builder = ProtoMessage.ConfigProperty.newBuilder().setName(this.name);

        if (this.value != null)
            builder.setValue(this.value);
        return builder;
    }

    @Override
    public ConfigProperty fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.ConfigProperty proto = ProtoMessage.ConfigProperty.parseFrom(data);

        this.name = proto.getName();
        // An unset field comes back as null rather than the protobuf empty-string default,
        // matching toProto, which omits a null value.
        this.value = proto.hasValue() ? proto.getValue() : null;
        return this;
    }

    @Override
    public String toString()
    {
        return this.name + "=" + this.value;
    }
}
