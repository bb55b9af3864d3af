package com.melrelix.core.security;

import com.melrelix.core.Name;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoSecurity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * The permissions one user role has on a name and on what it holds.
 */
public class ACL implements PersistMessage<ACL>, Comparable<ACL>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "acl";

    /**
     * A permission. ANY stands for every permission.
     */
    public enum Permission
    {
        READ("Read"),
        WRITE("Write"),
        EXECUTE("Execute"),
        ENABLE("Enable"),
        ANY("Any");

        private final String label;

        Permission(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return this.label;
        }
    }

    /** The name. */
    private Name name;
    /** The user role. */
    private String userRole;
    /** The permissions. */
    private final EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);

    /**
     * Creates an empty ACL, for decoding.
     */
    public ACL()
    {
    }

    /**
     * Creates an ACL.
     *
     * @param name        The name.
     * @param userRole    The user role.
     * @param permissions The permissions.
     */
    public ACL(Name name, String userRole, Permission... permissions)
    {
        this.name = name;
        this.userRole = userRole;
        for (Permission permission : permissions)
            this.permissions.add(permission);
    }

    /**
     * Creates an ACL.
     *
     * @param name        The name.
     * @param userRole    The user role.
     * @param permissions The permissions.
     */
    public ACL(Name name, String userRole, Collection<Permission> permissions)
    {
        this.name = name;
        this.userRole = userRole;
        this.permissions.addAll(permissions);
    }

    public Name getName()
    {
        return this.name;
    }

    public String getUserRole()
    {
        return this.userRole;
    }

    /**
     * Returns the permissions granted, as held (ANY stands for all).
     */
    public Collection<Permission> getPermissions()
    {
        return EnumSet.copyOf(this.permissions);
    }

    /**
     * Returns the labels of the permissions held, in the order of Permission.
     */
    public List<String> getPermissionLabels()
    {
        List<String> labels = new ArrayList<>();
        for (Permission permission : this.permissions)
            labels.add(permission.getLabel());
        return labels;
    }

    /**
     * Returns true if the permission is held, directly or through ANY.
     *
     * @param permission The permission; ANY asks for every permission.
     */
    public boolean hasPermission(Permission permission)
    {
        if (this.permissions.contains(Permission.ANY))
            return true;
        if (permission == Permission.ANY)
            return this.permissions.containsAll(EnumSet.complementOf(EnumSet.of(Permission.ANY)));
        return this.permissions.contains(permission);
    }

    @Override
    public Name getPersistName()
    {
        return this.name;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoSecurity.ACL.Builder toProto()
    {
        ProtoSecurity.ACL.Builder builder = ProtoSecurity.ACL.newBuilder();

        if (this.name != null)
            builder.setName(this.name.toProto());
        if (this.userRole != null)
            builder.setUserRole(this.userRole);
        for (Permission permission : this.permissions)
            builder.addPermissions(ProtoSecurity.ACL.Permission.valueOf(permission.name()));
        return builder;
    }

    @Override
    public ACL fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        return fromProto(ProtoSecurity.ACL.parseFrom(data));
    }

    public ACL fromProto(ProtoSecurity.ACL proto)
    {
        this.name = proto.hasName() ? new Name(proto.getName()) : null;
        this.userRole = proto.hasUserRole() ? proto.getUserRole() : null;
        this.permissions.clear();
        for (ProtoSecurity.ACL.Permission permission : proto.getPermissionsList())
            this.permissions.add(Permission.valueOf(permission.name()));
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ACL && compareTo((ACL) o) == 0 && this.permissions.equals(((ACL) o).permissions);
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(this.name).hashCode() * 31 + String.valueOf(this.userRole).hashCode();
    }

    /**
     * Orders by name, then user role.
     */
    @Override
    public int compareTo(ACL that)
    {
        int c = String.valueOf(this.name).compareTo(String.valueOf(that.name));

        return c != 0 ? c : String.valueOf(this.userRole).compareTo(String.valueOf(that.userRole));
    }

    @Override
    public String toString()
    {
        return this.name + " " + this.userRole + " " + this.permissions;
    }
}
