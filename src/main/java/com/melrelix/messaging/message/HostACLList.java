/*
 * Bundles every host ACL into one persisted message. Each instance reports Name.ROOT as its
 * persist name, so the whole list is stored and read as a single entry. toProto encodes each
 * HostACL in list order, and fromProto rebuilds them in the same order.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.security.HostACL;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoMessage;
import com.melrelix.messaging.proto.ProtoSecurity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All the host ACLs, persisted together under ROOT.
 */
public class HostACLList implements PersistMessage<HostACLList>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "hostacls";

    private final List<HostACL> values = new ArrayList<>();

    /**
     * Creates an empty list, for decoding.
     */
    public HostACLList()
    {
    }

    public HostACLList(Collection<HostACL> values)
    {
        this.values.addAll(values);
    }

    @Override
    public Name getPersistName()
    {
        // The same name for every instance, whatever ACLs it holds.
        return Name.ROOT;
    }

    public List<HostACL> getValues()
    {
        return this.values;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.HostACLList.Builder toProto()
    {
        ProtoMessage.HostACLList.Builder builder = ProtoMessage.HostACLList.newBuilder();

        for (HostACL acl : this.values)
            builder.addAcls(acl.toProto());
        return builder;
    }

    @Override
    public HostACLList fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // Cleared first so decoding into a reused list replaces the ACLs rather than appending
        // duplicates.
        this.values.clear();
        for (ProtoSecurity.HostACL acl : ProtoMessage.HostACLList.parseFrom(data).getAclsList())
            this.values.add(new HostACL().fromProto(acl));
        return this;
    }
}
