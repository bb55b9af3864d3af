/*
 * The properties of one group as a named message, converted to and from protobuf and also
 * Java-serialisable through that protobuf form. Both fields are transient, so default
 * serialisation writes nothing; writeObject writes the protobuf length and bytes, and readObject
 * reads them and calls fromProto, which rebuilds the name and the list. The two serialisation
 * methods must agree on this length-then-bytes layout.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoMessage;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The properties of a group, persisted together and shared in the cluster (in their protobuf
 * form when serialised).
 */
public class PropertyList implements NamedMessage<PropertyList>, Serializable
{
    /**
     * The stream carries only the protobuf encoding, so the layout of the fields does not affect
     * compatibility.
     */
    private static final long serialVersionUID = 1L;

    /** The message tag: the directory of the persisted lists. */
    public static final String MESSAGE_TAG = "properties";

    /**
     * Transient: the name and values travel inside the protobuf bytes written by writeObject, not
     * as Java fields.
     */
    private transient Name name;
    /**
     * Not final because fromProto assigns a new list: on deserialisation field initialisers do not
     * run, so this field is null when readObject calls fromProto.
     */
    private transient List<Property> values = new ArrayList<>();

    /**
     * Creates an empty list, for decoding.
     */
    public PropertyList()
    {
    }

    /**
     * The values are copied into the list's own ArrayList.
     */
    public PropertyList(Name name, Collection<Property> values)
    {
        this.name = name;
        this.values.addAll(values);
    }

    @Override
    public Name getName()
    {
        return this.name;
    }

    /**
     * The live list, not a copy.
     */
    public List<Property> getValues()
    {
        return this.values;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.PropertyList.Builder toProto()
    {
        // name must be non-null here; the empty constructor leaves it null until fromProto.
        ProtoMessage.PropertyList.Builder builder = ProtoMessage.PropertyList.newBuilder().setGroup(this.name.toProto());

        for (Property property : this.values)
            builder.addProperties(property.toProto());
        return builder;
    }

    @Override
    public PropertyList fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.PropertyList proto = ProtoMessage.PropertyList.parseFrom(data);

        this.name = new Name(proto.getGroup());
        // A fresh list rather than clear(), because during readObject the field is still null.
        this.values = new ArrayList<>();
        for (ProtoProperty.Property property : proto.getPropertiesList())
            this.values.add(new Property().fromProto(property.toByteArray()));
        return this;
    }

    /**
     * Writes an int length and then the protobuf bytes; readObject reads them back in the same
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        byte[] data = toProto().build().toByteArray();

        out.writeInt(data.length);
        out.write(data);
    }

    private void readObject(ObjectInputStream in) throws IOException
    {
        // The length prefix sizes the buffer, and readFully waits for all of its bytes or throws
        // EOFException if the stream ends first.
        byte[] data = new byte[in.readInt()];

        in.readFully(data);
        // InvalidProtocolBufferException is an IOException, so a corrupt payload surfaces through
        // readObject's declared exception.
        fromProto(data);
    }
}
