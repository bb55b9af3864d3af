package com.melrelix.messaging;

import com.hazelcast.config.SerializationConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.IOException;

/**
 * Lets Hazelcast keep messages (jobs, statuses, job runs on the agents' queues ...) in their
 * protobuf form, whether or not they are Serializable: the class name, then the protobuf bytes.
 * Members and clients register it with {@link #register(SerializationConfig)}.
 */
@SuppressWarnings("rawtypes")
public class HazelcastMessageSerializer implements StreamSerializer<Message>
{
    public static final int TYPE_ID = 4711;

    /** Adds this serializer for every message class to a member's or client's configuration. */
    public static SerializationConfig register(SerializationConfig config)
    {
        return config.addSerializerConfig(new SerializerConfig().setTypeClass(Message.class).setImplementation(new HazelcastMessageSerializer()));
    }

    @Override
    public void write(ObjectDataOutput out, Message message) throws IOException
    {
        out.writeUTF(message.getClass().getName());
        out.writeByteArray(message.toProto().build().toByteArray());
    }

    @Override
    public Message read(ObjectDataInput in) throws IOException
    {
        String name = in.readUTF();
        byte[] data = in.readByteArray();
        try
        {
            java.lang.reflect.Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            return ((Message<?>) constructor.newInstance()).fromProto(data);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IOException("cannot read message " + name, e);
        }
    }

    @Override
    public int getTypeId()
    {
        return TYPE_ID;
    }

    @Override
    public void destroy()
    {
    }
}
