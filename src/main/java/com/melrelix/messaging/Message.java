package com.melrelix.messaging;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A message that the programs exchange and persist, in its protobuf form.
 *
 * @param <T> The message class.
 */
public interface Message<T extends Message<T>>
{
    /**
     * Returns the tag of the message class: the directory its persisted messages are kept in.
     */
    String getMessageTag();

    /**
     * Returns the number that stands for the message class in serialised messages.
     */
    default int getMessageType()
    {
        return getClass().getName().hashCode();
    }

    com.google.protobuf.Message.Builder toProto();

    /**
     * Sets this message from its protobuf form.
     *
     * @return This message, or the message read.
     */
    T fromProto(byte[] data) throws InvalidProtocolBufferException;
}
