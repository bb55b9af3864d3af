/*
 * Holds one client connection's details and carries them between members as a protobuf message.
 * The full constructor marks the record as connected at the moment it is built, while the empty
 * constructor followed by fromProto rebuilds a record exactly as the sender had it, including its
 * original connect time and state. toProto and fromProto copy every field one to one, and the
 * client type crosses between the local enum and the protobuf enum by constant name.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;

/**
 * The record of a client connected to the cluster: who, from where, with what version.
 */
public class Connection implements Message<Connection>, Serializable
{
    /**
     * Java serialisation checks this value on reading, so changing it makes records serialised
     * under the old value fail to load.
     */
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "connection";


    /**
     * Every string field starts as "" rather than null, so a record built empty can go straight
     * into toProto, whose protobuf string setters reject null.
     */
    private String clientId = "";
    /**
     * Stays CLI until the full constructor or fromProto sets another type.
     */
    private com.melrelix.messaging.Connection.Type type = com.melrelix.messaging.Connection.Type.CLI;
    private String userName = "";
    private String osUserName = "";
    private String clientHostName = "";
    private String clientAddress = "";
    private String clientVersion = "";
    private boolean connected;
    private long connectTime;

    /**
     * Creates an empty record, for decoding.
     */
    public Connection()
    {
    }

    /**
     * Builds the live record for a client: connected is forced to true and connectTime is read
     * from the local clock in milliseconds when this object is made.
     */
    public Connection(String clientId, com.melrelix.messaging.Connection.Type type, String userName, String osUserName, String clientHostName, String clientAddress, String clientVersion)
    {
        this.clientId = clientId;
        this.type = type;
        this.userName = userName;
        this.osUserName = osUserName;
        this.clientHostName = clientHostName;
        this.clientAddress = clientAddress;
        this.clientVersion = clientVersion;
        this.connected = true;
        this.connectTime = System.currentTimeMillis();
    }

    public String getClientId()
    {
        return this.clientId;
    }

    public com.melrelix.messaging.Connection.Type getType()
    {
        return this.type;
    }

    public String getUserName()
    {
        return this.userName;
    }

    /**
     * Returns this so calls can be chained, such as new
     * Connection().setUserName(name).setConnected(false).
     */
    public Connection setUserName(String userName)
    {
        this.userName = userName;
        return this;
    }

    public String getOsUserName()
    {
        return this.osUserName;
    }

    public String getClientHostName()
    {
        return this.clientHostName;
    }

    public String getClientAddress()
    {
        return this.clientAddress;
    }

    public String getClientVersion()
    {
        return this.clientVersion;
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    /**
     * Only the flag changes; connectTime keeps the original connect moment.
     */
    public Connection setConnected(boolean connected)
    {
        this.connected = connected;
        return this;
    }

    public long getConnectTime()
    {
        return this.connectTime;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.Connection.Builder toProto()
    {
        // Every field is set without a check, so a null string (possible only through the full
        // constructor or setUserName) makes its protobuf setter throw NullPointerException, and a
        // type with no protobuf constant of the same name makes valueOf throw
        // IllegalArgumentException.
        return ProtoMessage.Connection.newBuilder()
            .setClientId(this.clientId)
            .setType(ProtoMessage.Connection.Type.valueOf(this.type.name()))
            .setUserName(this.userName)
            .setOsUserName(this.osUserName)
            .setClientHostName(this.clientHostName)
            .setClientAddress(this.clientAddress)
            .setClientVersion(this.clientVersion)
            .setConnected(this.connected)
            .setConnectTime(this.connectTime);
    }

    @Override
    public Connection fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        return fromProto(ProtoMessage.Connection.parseFrom(data));
    }

    public Connection fromProto(ProtoMessage.Connection proto)
    {
        this.clientId = proto.getClientId();
        // The reverse mapping by name: a protobuf type with no local constant of the same name
        // throws IllegalArgumentException.
        this.type = com.melrelix.messaging.Connection.Type.valueOf(proto.getType().name());
        this.userName = proto.getUserName();
        this.osUserName = proto.getOsUserName();
        this.clientHostName = proto.getClientHostName();
        this.clientAddress = proto.getClientAddress();
        this.clientVersion = proto.getClientVersion();
        this.connected = proto.getConnected();
        this.connectTime = proto.getConnectTime();
        return this;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "CLI ops@hosta (admin) connected": the type, the OS user at the
        // host, the cluster user in brackets, then the state.
        return String.format("%s %s@%s (%s) %s", this.type, this.osUserName, this.clientHostName, this.userName, this.connected ? "connected" : "disconnected");
    }
}
