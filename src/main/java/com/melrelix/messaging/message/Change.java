package com.melrelix.messaging.message;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A commit of the persisted messages as the history shows it; also the helpers that write the
 * commit messages.
 */
public class Change implements Message<Change>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "change";

    /**
     * What a commit did to a file.
     */
    public enum Action
    {
        CREATED,
        UPDATED,
        REMOVED
    }

    private Name name;
    private String commitId;
    private long timestamp;
    private String author;
    private String message;

    /**
     * Creates an empty change, for decoding.
     */
    public Change()
    {
    }

    public Change(Name name, String commitId, long timestamp, String author, String message)
    {
        this.name = name;
        this.commitId = commitId;
        this.timestamp = timestamp;
        this.author = author;
        this.message = message;
    }

    /**
     * Returns a new change group: a number, other than 0 (no group), that the saves of one
     * commit share. It is random so that members of the cluster do not pick the same one.
     */
    public static int createGroup()
    {
        return ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
    }

    /**
     * Returns the first line of a commit message: the reference given, or who made the change.
     *
     * @param connection The client that made the change, or null for the server.
     * @param reference  The reference given with the change, or null.
     */
    public static String getChangeHeader(Connection connection, String reference)
    {
        if (reference != null && !reference.trim().isEmpty())
            return reference.trim();
        if (connection != null)
            return Localise.format("Changed by %1$s on %2$s", connection.getUserName(), connection.getClientHostName());
        return Localise.format("Changed by the server");
    }

    /**
     * Returns the line of a commit message for one file, "tag:name action", such as
     * "job:/a/b created".
     */
    public static String getChangeEntry(Name name, String tag, Action action)
    {
        return tag + ":" + name + " " + action.name().toLowerCase();
    }

    public Name getName()
    {
        return this.name;
    }

    public String getCommitId()
    {
        return this.commitId;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public String getAuthor()
    {
        return this.author;
    }

    public String getMessage()
    {
        return this.message;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.Change.Builder toProto()
    {
        ProtoMessage.Change.Builder builder = ProtoMessage.Change.newBuilder().setTimestamp(this.timestamp);

        if (this.name != null)
            builder.setName(this.name.toProto());
        if (this.commitId != null)
            builder.setCommitId(this.commitId);
        if (this.author != null)
            builder.setAuthor(this.author);
        if (this.message != null)
            builder.setMessage(this.message);
        return builder;
    }

    @Override
    public Change fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        return fromProto(ProtoMessage.Change.parseFrom(data));
    }

    public Change fromProto(ProtoMessage.Change proto)
    {
        this.name = proto.hasName() ? new Name(proto.getName()) : null;
        this.commitId = proto.getCommitId();
        this.timestamp = proto.getTimestamp();
        this.author = proto.getAuthor();
        this.message = proto.getMessage();
        return this;
    }

    @Override
    public String toString()
    {
        return this.commitId + " " + this.author + " " + this.message;
    }
}
