/*
 * Holds one name and its ACLs, and turns them into one protobuf ACLList and back. fromProto fills
 * the object in place and returns it.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoMessage;
import com.melrelix.messaging.proto.ProtoSecurity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The ACLs of a name, persisted together.
 */
public class ACLList implements NamedMessage<ACLList>
{
    /** The message tag: the directory of the persisted lists. */
    public static final String MESSAGE_TAG = "acls";

    /**
     * Stays null after the no-argument constructor until fromProto sets it; toProto calls
     * name.toProto, so it needs a name.
     */
    private Name name;
    private final List<ACL> values = new ArrayList<>();

    /**
     * Creates an empty list, for decoding.
     */
    public ACLList()
    {
    }

    public ACLList(Name name, Collection<ACL> values)
    {
        this.name = name;
        // Copies the given ACLs, so later changes to that collection do not reach this list.
        this.values.addAll(values);
    }

    @Override
    public Name getName()
    {
        return this.name;
    }

    public List<ACL> getValues()
    {
        // The list itself, not a copy: a caller's changes show in toProto.
        return this.values;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.ACLList.Builder toProto()
    {
        ProtoMessage.ACLList.Builder builder = ProtoMessage.ACLList.newBuilder().setName(this.name.toProto());

        for (ACL acl : this.values)
            builder.addAcls(acl.toProto());
        return builder;
    }

    @Override
    public ACLList fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.ACLList proto = ProtoMessage.ACLList.parseFrom(data);

        this.name = new Name(proto.getName());
        // Clears the list so that reading into a used object replaces its ACLs rather than adding
        // to them.
        this.values.clear();
        for (ProtoSecurity.ACL acl : proto.getAclsList())
            this.values.add(new ACL().fromProto(acl));
        return this;
    }
}
