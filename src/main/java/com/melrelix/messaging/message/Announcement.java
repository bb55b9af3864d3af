/*
 * A notice with a level and a text, turned into a protobuf Announcement and back. It is also
 * Serializable.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;

/**
 * A notice sent to every connected user; its first line is the caption.
 */
public class Announcement implements Message<Announcement>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "announcement";

    /**
     * How the notice is shown.
     */
    public enum Level
    {
        INFO,
        WARN,
        ERROR
    }

    /**
     * INFO and an empty text are the defaults, so an announcement built for decoding still writes
     * a valid level and message.
     */
    private Level level = Level.INFO;
    private String message = "";

    /**
     * Creates an empty announcement, for decoding.
     */
    public Announcement()
    {
    }

    public Announcement(Level level, String message)
    {
        this.level = level;
        this.message = message;
    }

    public Level getLevel()
    {
        return this.level;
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
    public ProtoMessage.Announcement.Builder toProto()
    {
        // Maps the level by its enum name, so each Level needs a constant of the same name in the
        // protobuf Level enum, or valueOf throws IllegalArgumentException.
        return ProtoMessage.Announcement.newBuilder().setLevel(ProtoMessage.Announcement.Level.valueOf(this.level.name())).setMessage(this.message);
    }

    @Override
    public Announcement fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.Announcement proto = ProtoMessage.Announcement.parseFrom(data);

        // Maps the other way by name; a protobuf level with no Level of that name throws
        // IllegalArgumentException.
        this.level = Level.valueOf(proto.getLevel().name());
        this.message = proto.getMessage();
        return this;
    }
}
