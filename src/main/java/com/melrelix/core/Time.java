package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time of day to the second. The text form is "HH:mm", or "HH:mm:ss" when the seconds are not
 * zero; parsing takes "H:mm" or "HH:mm" with optional ":ss".
 */
public class Time implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Hour, minute and optional second. */
    private static final Pattern PATTERN = Pattern.compile("\\s*(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*");

    /** The time of day. */
    private LocalTime time;

    /**
     * Creates a time of midnight.
     */
    public Time()
    {
        this(LocalTime.MIDNIGHT);
    }

    /**
     * Creates a time, dropping any fraction of a second.
     *
     * @param time The time of day.
     */
    public Time(LocalTime time)
    {
        this.time = time.withNano(0);
    }

    /**
     * Creates a time from text such as "09:30" or "23:59:59".
     *
     * @param text The time text.
     * @throws IllegalArgumentException The text is not a time of day.
     */
    public Time(String text) throws IllegalArgumentException
    {
        Matcher matcher = PATTERN.matcher(text != null ? text : "");

        if (!matcher.matches())
            throw new IllegalArgumentException(Localise.format("invalid time - %1$s", text));

        try
        {
            this.time = LocalTime.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0);
        }
        catch (DateTimeException e)
        {
            throw new IllegalArgumentException(Localise.format("invalid time - %1$s", text));
        }
    }

    /**
     * Returns the time of day.
     *
     * @return The time
     */
    public LocalTime getTime()
    {
        return this.time;
    }

    public int getHour()
    {
        return this.time.getHour();
    }

    public int getMinute()
    {
        return this.time.getMinute();
    }

    public int getSecond()
    {
        return this.time.getSecond();
    }

    /**
     * Returns "HH:mm", or "HH:mm:ss" when the seconds are not zero.
     */
    @Override
    public String toString()
    {
        return this.getSecond() == 0
            ? String.format("%02d:%02d", this.getHour(), this.getMinute())
            : String.format("%02d:%02d:%02d", this.getHour(), this.getMinute(), this.getSecond());
    }

    /**
     * Returns the protobuf message.
     *
     * @return The time message
     */
    public ProtoCore.Time toProto()
    {
        return ProtoCore.Time.newBuilder().setHour(this.getHour()).setMinute(this.getMinute()).setSecond(this.getSecond()).build();
    }

    /**
     * Sets this time from a serialised protobuf message.
     *
     * @param proto The time message bytes.
     * @return This time
     * @throws InvalidProtocolBufferException The bytes are not a valid time message
     */
    public Time fromProto(byte[] proto) throws InvalidProtocolBufferException
    {
        ProtoCore.Time time = ProtoCore.Time.parseFrom(proto);

        try
        {
            this.time = LocalTime.of(time.getHour(), time.getMinute(), time.getSecond());
        }
        catch (DateTimeException e)
        {
            throw new InvalidProtocolBufferException(e.getMessage());
        }

        return this;
    }
}
