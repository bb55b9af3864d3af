/*
 * Asks for one action on a calendar, named alone or sent whole. toProto writes only the fields
 * that are set. fromProto uses the protobuf presence checks to bring back nulls for the fields
 * that were absent.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Creates, updates, deletes or refreshes a calendar.
 */
public class CalendarCommand implements Message<CalendarCommand>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "calendarcommand";

    /**
     * What to do with the calendar; REFRESH reloads its iCalendars.
     */
    public enum Action
    {
        CREATE,
        UPDATE,
        DELETE,
        REFRESH
    }

    private Action action;
    private Name name;
    /** The calendar; null for DELETE and REFRESH. */
    private Calendar calendar;

    /**
     * Creates an empty command, for decoding.
     */
    public CalendarCommand()
    {
    }

    public CalendarCommand(Calendar calendar, Action action)
    {
        this.calendar = calendar;
        // The name comes from the calendar, so a null calendar leaves the name null too.
        this.name = calendar != null ? calendar.getName() : null;
        this.action = action;
    }

    /**
     * For actions that need only the name; the calendar stays null.
     */
    public CalendarCommand(Name name, Action action)
    {
        this.name = name;
        this.action = action;
    }

    public Action getAction()
    {
        return this.action;
    }

    public Name getName()
    {
        return this.name;
    }

    public Calendar getCalendar()
    {
        return this.calendar;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.CalendarCommand.Builder toProto()
    {
        // The action is written every time, so toProto needs it set; a null action throws
        // NullPointerException here.
        ProtoMessage.CalendarCommand.Builder builder = ProtoMessage.CalendarCommand.newBuilder().setAction(ProtoMessage.CalendarCommand.Action.valueOf(this.action.name()));

        // Name and calendar are optional protobuf fields, so nulls are left out rather than
        // written.
        if (this.name != null)
            builder.setName(this.name.toProto());
        if (this.calendar != null)
            builder.setCalendar(this.calendar.toProto());
        return builder;
    }

    @Override
    public CalendarCommand fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.CalendarCommand proto = ProtoMessage.CalendarCommand.parseFrom(data);

        this.action = Action.valueOf(proto.getAction().name());
        // hasName tells an absent name from an empty one; without it an absent name would be read
        // as a default Name, not null.
        this.name = proto.hasName() ? new Name(proto.getName()) : null;
        // Calendar.fromProto takes bytes, so the nested protobuf is written back to bytes and
        // parsed again.
        this.calendar = proto.hasCalendar() ? new Calendar().fromProto(proto.getCalendar().toByteArray()) : null;
        return this;
    }
}
