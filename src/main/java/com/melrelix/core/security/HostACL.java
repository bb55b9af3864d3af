package com.melrelix.core.security;

import com.melrelix.core.Filter;
import com.melrelix.core.Name;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoSecurity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * The OS users a user role may run jobs as, and the hosts it may run them on, as patterns
 * ("*" matches any text).
 */
public class HostACL implements PersistMessage<HostACL>, Comparable<HostACL>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "hostacl";

    /** The user role. */
    private String userRole;
    /** The OS user patterns. */
    private final Set<String> users = new TreeSet<>();
    /** The host patterns. */
    private final Set<String> hosts = new TreeSet<>();

    /**
     * Creates an empty host ACL, for decoding.
     */
    public HostACL()
    {
    }

    /**
     * Creates a host ACL.
     *
     * @param userRole The user role.
     * @param users    The OS user patterns.
     * @param hosts    The host patterns.
     */
    public HostACL(String userRole, Collection<String> users, Collection<String> hosts)
    {
        this.userRole = userRole;
        this.users.addAll(users);
        this.hosts.addAll(hosts);
    }

    public String getUserRole()
    {
        return this.userRole;
    }

    public Set<String> getUsers()
    {
        return this.users;
    }

    public Set<String> getHosts()
    {
        return this.hosts;
    }

    /**
     * Returns true if a pattern matches the OS user.
     */
    public boolean canExecuteAs(String user)
    {
        return matches(this.users, user);
    }

    /**
     * Returns true if a pattern matches the host.
     */
    public boolean canExecuteOn(String host)
    {
        return matches(this.hosts, host);
    }

    private static boolean matches(Set<String> patterns, String value)
    {
        for (String pattern : patterns)
            if (new Filter(pattern).matches(value))
                return true;
        return false;
    }

    @Override
    public Name getPersistName()
    {
        return Name.parse(Name.ROOT, this.userRole);
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoSecurity.HostACL.Builder toProto()
    {
        ProtoSecurity.HostACL.Builder builder = ProtoSecurity.HostACL.newBuilder();

        if (this.userRole != null)
            builder.setUserRole(this.userRole);
        return builder.addAllUsers(this.users).addAllHosts(this.hosts);
    }

    @Override
    public HostACL fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        return fromProto(ProtoSecurity.HostACL.parseFrom(data));
    }

    public HostACL fromProto(ProtoSecurity.HostACL proto)
    {
        this.userRole = proto.hasUserRole() ? proto.getUserRole() : null;
        this.users.clear();
        this.users.addAll(proto.getUsersList());
        this.hosts.clear();
        this.hosts.addAll(proto.getHostsList());
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof HostACL && compareTo((HostACL) o) == 0
            && this.users.equals(((HostACL) o).users) && this.hosts.equals(((HostACL) o).hosts);
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(this.userRole).hashCode();
    }

    @Override
    public int compareTo(HostACL that)
    {
        return String.valueOf(this.userRole).compareTo(String.valueOf(that.userRole));
    }

    @Override
    public String toString()
    {
        return this.userRole + " users " + this.users + " hosts " + this.hosts;
    }
}
