package com.melrelix.core.security;

import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.user.User;
import com.hazelcast.core.HazelcastInstance;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * The ACL checks for one user: its roles plus the everyone role. The admin role holds every
 * permission.
 */
public class UserACLValidator extends ACLValidator
{
    /** The user roles. */
    private final Set<String> userRoles = new TreeSet<>();

    /**
     * Creates the validator of a user.
     *
     * @param hazelcast The cluster.
     * @param userRoles The roles of the user.
     */
    public UserACLValidator(HazelcastInstance hazelcast, Collection<String> userRoles)
    {
        super(hazelcast);
        this.userRoles.addAll(userRoles);
        if (Role.EVERYONE_NAME != null)
            this.userRoles.add(Role.EVERYONE_NAME);
    }

    /**
     * Creates the validator of a user.
     */
    public UserACLValidator(HazelcastInstance hazelcast, User user)
    {
        this(hazelcast, user.getRoles());
    }

    public Set<String> getUserRoles()
    {
        return this.userRoles;
    }

    /**
     * Returns true if the user holds the permission on the name.
     */
    public boolean hasPermission(Name name, ACL.Permission permission)
    {
        if (Role.ADMIN_NAME != null && this.userRoles.contains(Role.ADMIN_NAME))
            return true;
        return hasPermission(this.userRoles, name, permission);
    }

    /**
     * Returns the ACL of the user on the name: the permissions it holds, under its first role.
     */
    public ACL getACL(Name name)
    {
        if (Role.ADMIN_NAME != null && this.userRoles.contains(Role.ADMIN_NAME))
            return new ACL(name, Role.ADMIN_NAME, ACL.Permission.ANY);
        return new ACL(name, this.userRoles.isEmpty() ? "" : this.userRoles.iterator().next(), getPermissions(this.userRoles, name));
    }
}
