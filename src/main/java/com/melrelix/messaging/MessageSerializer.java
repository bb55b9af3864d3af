/*
 * Maps each message class to its tag and type number, and turns messages into bytes and back. The
 * static block builds three lookup maps once, from one instance of each listed class. write puts a
 * four-byte type number before the protobuf bytes. read uses that number to find the class, makes
 * an empty instance and fills it with fromProto. duplicate sends a message through its protobuf
 * form into a new instance of the same class.
 */
package com.melrelix.messaging;

import com.melrelix.core.Property;
import com.melrelix.core.Role;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Serialises messages as their type number followed by their protobuf form, and knows each
 * message class by its tag and type number.
 */
public class MessageSerializer
{
    /** Every message class; each has a no-argument constructor. */
    private static final List<Class<? extends Message<?>>> CLASSES = Arrays.asList(
        Property.class,
        Role.class,
        com.melrelix.core.security.ACL.class,
        com.melrelix.core.security.HostACL.class,
        com.melrelix.core.security.Protected.class,
        com.melrelix.core.user.User.class,
        com.melrelix.core.config.ConfigProperty.class,
        com.melrelix.core.calendar.ICalendarData.class,
        com.melrelix.messaging.message.calendar.Calendar.class,
        com.melrelix.messaging.message.Connection.class,
        com.melrelix.messaging.message.Change.class,
        com.melrelix.messaging.message.PersistCommand.class,
        com.melrelix.messaging.message.Response.class,
        com.melrelix.messaging.message.JobCommand.class,
        com.melrelix.messaging.message.JobControl.class,
        com.melrelix.messaging.message.CalendarCommand.class,
        com.melrelix.messaging.message.PropertyCommand.class,
        com.melrelix.messaging.message.JobHistoryQuery.class,
        com.melrelix.messaging.message.JobHistoryQuery.Response.class,
        com.melrelix.messaging.message.JobOutputQuery.class,
        com.melrelix.messaging.message.JobOutputQuery.Response.class,
        com.melrelix.messaging.message.LicenseQuery.class,
        com.melrelix.messaging.message.LicenseQuery.Response.class,
        com.melrelix.messaging.message.LimitQuery.class,
        com.melrelix.messaging.message.LimitQuery.Response.class,
        com.melrelix.messaging.message.ConnectionQuery.class,
        com.melrelix.messaging.message.ConnectionQuery.Response.class,
        com.melrelix.messaging.message.Announcement.class,
        com.melrelix.messaging.message.ACLList.class,
        com.melrelix.messaging.message.HostACLList.class,
        com.melrelix.messaging.message.ProtectedList.class,
        com.melrelix.messaging.message.PropertyList.class,
        com.melrelix.core.job.Status.class,
        com.melrelix.core.job.ConsolidatedStatus.class,
        com.melrelix.core.job.Command.class,
        com.melrelix.core.job.Trigger.class,
        com.melrelix.core.job.Output.class,
        com.melrelix.core.job.Condition.class,
        com.melrelix.core.job.CommandJob.class,
        com.melrelix.core.job.ContainerJob.class,
        com.melrelix.core.job.CustomJob.class,
        com.melrelix.core.job.MailJob.class,
        com.melrelix.core.job.SQLJob.class,
        com.melrelix.core.job.TriggerJob.class,
        com.melrelix.core.job.URLJob.class,
        com.melrelix.core.job.CalendarUpdateJob.class);

    /**
     * Class to tag; getMessageTags reads its values.
     */
    private static final Map<Class<?>, String> tags = new HashMap<>();
    private static final Map<Class<?>, Integer> types = new HashMap<>();
    /**
     * The reverse of types; read looks up the class here.
     */
    private static final Map<Integer, Class<?>> classes = new HashMap<>();

    /**
     * Runs once, when the class first loads; if a listed class cannot be built, newMessage's
     * IllegalStateException makes loading this class fail.
     */
    static
    {
        for (Class<? extends Message<?>> c : CLASSES)
        {
            // Tag and type come from instance methods, so an empty instance is needed to ask for
            // them.
            Message<?> message = newMessage(c);
            tags.put(c, message.getMessageTag());
            types.put(c, message.getMessageType());
            // If two classes give the same type number, the later one in CLASSES replaces the
            // earlier here, and read builds that class for both.
            classes.put(message.getMessageType(), c);
        }
    }

    /**
     * Needs a no-argument constructor; getDeclaredConstructor also finds one that is not public.
     */
    private static Message<?> newMessage(Class<?> c)
    {
        try
        {
            return (Message<?>) c.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("message class " + c.getName() + " has no constructor", e);
        }
    }

    public static Collection<String> getMessageTags()
    {
        // The TreeSet drops repeated tags and sorts the rest by name.
        return new TreeSet<>(tags.values());
    }

    public static String getMessageTag(Class<?> c)
    {
        // Gives null for a class that is not in CLASSES.
        return tags.get(c);
    }

    public static int getMessageType(Class<?> c)
    {
        Integer type = types.get(c);

        // A class outside CLASSES is not in the map, so one instance is built to ask its type
        // number; with no usable constructor this throws IllegalStateException.
        return type != null ? type : newMessage(c).getMessageType();
    }

    public static Class<?> getMessageClass(int type)
    {
        return classes.get(type);
    }

    /**
     * Returns the type number and protobuf form of a message.
     */
    public byte[] write(Message<?> message) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        // DataOutputStream writes the int big-endian in four bytes, for example type 0x01020304
        // becomes 01 02 03 04, then the protobuf bytes follow.
        out.writeInt(getMessageType(message.getClass()));
        message.toProto().build().writeTo(out);
        return bytes.toByteArray();
    }

    /**
     * Reads a message written by write.
     *
     * @throws IOException The type is unknown or the protobuf form is invalid.
     */
    public Message<?> read(byte[] data) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // ByteBuffer is big-endian by default, so this reads back the four bytes write put first;
        // data shorter than four bytes throws BufferUnderflowException, not IOException.
        int type = buffer.getInt();
        Class<?> c = getMessageClass(type);

        if (c == null)
            throw new IOException("unknown message type " + type);
        // Drops the four type bytes: 14 bytes of input give fromProto the last 10.
        return newMessage(c).fromProto(Arrays.copyOfRange(data, 4, data.length));
    }

    /**
     * Returns a deep copy of a message, through its protobuf form.
     */
    public Message<?> duplicate(Message<?> message)
    {
        try
        {
            // The new instance shares no state with the original, because it is built only from
            // the serialised bytes.
            return newMessage(message.getClass()).fromProto(message.toProto().build().toByteArray());
        }
        catch (IOException e)
        {
            // InvalidProtocolBufferException is an IOException, so a parse failure ends up here as
            // an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
