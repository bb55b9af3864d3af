package com.melrelix.core.security;

import com.melrelix.core.Name;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Reads the ACLs of the cluster. A name without ACLs of its own takes those of its nearest
 * group that has some.
 */
public class ACLValidator
{
    /** The ACLs by name. */
    protected final MultiMap<Name, ACL> acls;

    public ACLValidator(HazelcastInstance hazelcast)
    {
        this.acls = Hazelcast.getACLMap(hazelcast);
    }

    /**
     * Returns true if the name has ACLs of its own.
     */
    public boolean hasACL(Name name)
    {
        return this.acls.containsKey(name);
    }

    /**
     * Returns the ACLs that apply to the name, its own or inherited.
     */
    public Iterable<ACL> getACLs(Name name)
    {
        return getACLs(name, true);
    }

    /**
     * Returns the ACLs of the name.
     *
     * @param name      The name.
     * @param inherited True to take those of the nearest group with ACLs when the name has none.
     */
    public Collection<ACL> getACLs(Name name, boolean inherited)
    {
        for (Name n = name; n != null; n = n.isRoot() ? null : (n.getGroup() != null ? n.getGroup() : Name.ROOT))
        {
            Collection<ACL> values = this.acls.get(n);

            if (!values.isEmpty() || !inherited)
                return new ArrayList<>(new TreeSet<>(values));
        }
        return new ArrayList<>();
    }

    /**
     * Returns the names that have ACLs of their own.
     */
    public Collection<Name> getACLNames()
    {
        return new TreeSet<>(this.acls.keySet());
    }

    /**
     * Returns true if one of the roles holds the permission on the name.
     */
    public boolean hasPermission(Collection<String> userRoles, Name name, ACL.Permission permission)
    {
        for (ACL acl : getACLs(name, true))
            if (userRoles.contains(acl.getUserRole()) && acl.hasPermission(permission))
                return true;
        return false;
    }

    /**
     * Returns the permissions the roles hold on the name.
     */
    public List<ACL.Permission> getPermissions(Collection<String> userRoles, Name name)
    {
        List<ACL.Permission> permissions = new ArrayList<>();

        for (ACL.Permission permission : ACL.Permission.values())
            if (permission != ACL.Permission.ANY && hasPermission(userRoles, name, permission))
                permissions.add(permission);
        return permissions;
    }
}
