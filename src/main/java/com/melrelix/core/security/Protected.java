/*
 * Records one protected host or OS user name, tagged by its Type, as a persisted message. Entries
 * are grouped by type under the root through their persist name, and they convert to and from
 * protobuf by matching enum constant names. Ordering, equality and hash all come from the "TYPE
 * value" text of toString, so two entries match exactly when both type and value match.
 */
package com.melrelix.core.security;

import com.melrelix.core.Name;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoSecurity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;

/**
 * A host or OS user that jobs may use only where a host ACL names it.
 */
public class Protected implements PersistMessage<Protected>, Comparable<Protected>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "protected";

    /**
     * What is protected.
     */
    public enum Type
    {
        HOST,
        USER
    }

    /** The type. */
    private Type type;
    /** The host or user name. */
    private String value;

    /**
     * Creates an empty value, for decoding.
     */
    public Protected()
    {
    }

    public Protected(Type type, String value)
    {
        this.type = type;
        this.value = value;
    }

    public Type getType()
    {
        return this.type;
    }

    public String getValue()
    {
        return this.value;
    }

    @Override
    public Name getPersistName()
    {
        // The type must be set; HOST gives the root child "host" and USER gives "user", so each
        // type shares one persist name.
        return Name.parse(Name.ROOT, this.type.name().toLowerCase());
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoSecurity.Protected.Builder toProto()
    {
        ProtoSecurity.Protected.Builder builder = ProtoSecurity.Protected.newBuilder();

        // Unset fields are left out of the message rather than written as null.
        if (this.type != null)
            builder.setType(ProtoSecurity.Protected.Type.valueOf(this.type.name()));
        if (this.value != null)
            builder.setValue(this.value);
        return builder;
    }

    @Override
    public Protected fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        return fromProto(ProtoSecurity.Protected.parseFrom(data));
    }

    public Protected fromProto(ProtoSecurity.Protected proto)
    {
        // The protobuf enum constant is mapped by name, so both enums must keep the same constant
        // names or valueOf throws.
        this.type = Type.valueOf(proto.getType().name());
        this.value = proto.hasValue() ? proto.getValue() : null;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Protected && compareTo((Protected) o) == 0;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same text that compareTo and equals use, which keeps hashCode consistent with
        // equals.
        return toString().hashCode();
    }

    @Override
    public int compareTo(Protected that)
    {
        // Compares "TYPE value" text, so entries sort by type name first; a null field takes part
        // as the text "null".
        return toString().compareTo(that.toString());
    }

    @Override
    public String toString()
    {
        return this.type + " " + this.value;
    }
}
