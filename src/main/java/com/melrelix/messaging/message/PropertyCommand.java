/*
 * A command message that names a group, an action and a list of properties, and converts to and
 * from its protobuf form. toProto maps the action by enum name and the group and each property
 * through their own toProto. fromProto parses the bytes and overwrites this instance's fields, so
 * the empty constructor followed by fromProto is the decoding path. In CommandManager a DELETE, or
 * a REPLACE with no properties, clears the group, and any other REPLACE stores the given list
 * whole.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Replaces or deletes the properties of a group.
 */
public class PropertyCommand implements Message<PropertyCommand>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "propertycommand";

    /**
     * What to do: REPLACE sets the group's properties to those given, DELETE removes them all.
     */
    public enum Action
    {
        /**
         * These names must match those of ProtoMessage.PropertyCommand.Action, because toProto and
         * fromProto map between the two enums with valueOf(name()), which throws
         * IllegalArgumentException on a name that is missing.
         */
        REPLACE,
        DELETE
    }

    private Action action;
    private Name group;
    /**
     * Owned by the command and filled by copying; getProperties hands out this same list, not a
     * copy.
     */
    private final List<Property> properties = new ArrayList<>();

    /**
     * Creates an empty command, for decoding.
     */
    public PropertyCommand()
    {
    }

    /**
     * The given collection is copied into the command's own list, so later changes to it are not
     * seen here.
     */
    public PropertyCommand(Name group, Collection<Property> properties, Action action)
    {
        this.group = group;
        this.properties.addAll(properties);
        this.action = action;
    }

    /**
     * Leaves the property list empty, which suits DELETE.
     */
    public PropertyCommand(Name group, Action action)
    {
        this.group = group;
        this.action = action;
    }

    public Action getAction()
    {
        return this.action;
    }

    public Name getGroup()
    {
        return this.group;
    }

    /**
     * The live list: a caller's changes alter what toProto later sends.
     */
    public List<Property> getProperties()
    {
        return this.properties;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.PropertyCommand.Builder toProto()
    {
        // action and group must be set here, through a full constructor or fromProto; the empty
        // constructor leaves both null.
        ProtoMessage.PropertyCommand.Builder builder = ProtoMessage.PropertyCommand.newBuilder()
            .setAction(ProtoMessage.PropertyCommand.Action.valueOf(this.action.name()))
            .setGroup(this.group.toProto());

        for (Property property : this.properties)
            builder.addProperties(property.toProto());
        return builder;
    }

    @Override
    public PropertyCommand fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.PropertyCommand proto = ProtoMessage.PropertyCommand.parseFrom(data);

        this.action = Action.valueOf(proto.getAction().name());
        this.group = new Name(proto.getGroup());
        // Cleared first so that decoding into a reused command replaces its properties instead of
        // appending to them.
        this.properties.clear();
        for (ProtoProperty.Property property : proto.getPropertiesList())
            this.properties.add(new Property().fromProto(property.toByteArray()));
        return this;
    }
}
