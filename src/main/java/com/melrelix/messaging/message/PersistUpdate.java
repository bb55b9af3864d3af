/*
 * Describes one save, remove or commit shared with the other members, and moves through Java
 * serialisation. The plain fields go through the default mechanism, while the message, held
 * transient, is turned into bytes by MessageSerializer in writeObject and rebuilt from those bytes
 * in readObject.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A save, remove or commit that a member publishes to every member of the cluster. The message
 * travels in its serialised form.
 */
public class PersistUpdate implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * What to do.
     */
    public enum Type
    {
        SAVE,
        REMOVE,
        COMMIT
    }

    /**
     * Ties the saves and removes of one commit together, as a number from Change.createGroup.
     */
    private int changeGroup;
    private long time;
    private Connection connection;
    private Type type;
    private Name name;
    /** The message; written through MessageSerializer. */
    private transient Message<?> message;

    public PersistUpdate(int changeGroup, long time, Connection connection, Type type, Name name, Message<?> message)
    {
        this.changeGroup = changeGroup;
        this.time = time;
        this.connection = connection;
        this.type = type;
        this.name = name;
        this.message = message;
    }

    public int getChangeGroup()
    {
        return this.changeGroup;
    }

    public long getTime()
    {
        return this.time;
    }

    public Connection getConnection()
    {
        return this.connection;
    }

    public Type getType()
    {
        return this.type;
    }

    public Name getName()
    {
        return this.name;
    }

    public Message<?> getMessage()
    {
        return this.message;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // Written after the default fields as one extra object, a byte array or null; readObject
        // must read it back at the same position.
        out.writeObject(this.message != null ? new MessageSerializer().write(this.message) : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // The single extra object from writeObject; null means the update carried no message.
        byte[] data = (byte[]) in.readObject();

        this.message = data != null ? new MessageSerializer().read(data) : null;
    }

    @Override
    public String toString()
    {
        // Shows the type, the name, then "group" and the change group number, ending for example
        // in "group 42".
        return this.type + " " + this.name + " group " + this.changeGroup;
    }
}
