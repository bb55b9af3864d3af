package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Commits the saves and removes of a change group, with a reference for the commit message.
 */
public class PersistCommand implements Message<PersistCommand>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "persist";

    private int changeGroup;
    private String reference;
    private String clientId = "";

    /**
     * Creates an empty command, for decoding.
     */
    public PersistCommand()
    {
    }

    /**
     * Creates a commit command.
     *
     * @param changeGroup The change group.
     * @param reference   The first line of the commit message.
     */
    public PersistCommand(int changeGroup, String reference)
    {
        this.changeGroup = changeGroup;
        this.reference = reference;
    }

    public int getChangeGroup()
    {
        return this.changeGroup;
    }

    public String getReference()
    {
        return this.reference;
    }

    public String getClientId()
    {
        return this.clientId;
    }

    /**
     * Sets the client the command came from; "" for the server itself.
     */
    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.PersistCommand.Builder toProto()
    {
        ProtoMessage.PersistCommand.Builder builder = ProtoMessage.PersistCommand.newBuilder().setChangeGroup(this.changeGroup).setClientId(this.clientId);

        if (this.reference != null)
            builder.setReference(this.reference);
        return builder;
    }

    @Override
    public PersistCommand fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.PersistCommand proto = ProtoMessage.PersistCommand.parseFrom(data);

        this.changeGroup = proto.getChangeGroup();
        this.reference = proto.hasReference() ? proto.getReference() : null;
        this.clientId = proto.getClientId();
        return this;
    }
}
