package com.melrelix.server;

import com.melrelix.core.Role;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The host ACLs (which OS users on which hosts each role may run jobs as) and the protected
 * hosts and users. One per Hazelcast instance.
 */
public class HostACLManager
{
    private static final Map<String, HostACLManager> managers = new HashMap<>();

    private final IMap<String, HostACL> acls;
    private final MultiMap<Protected.Type, Protected> protects;

    public static synchronized HostACLManager getInstance(HazelcastInstance hazelcast)
    {
        return managers.computeIfAbsent(hazelcast.getName(), k -> new HostACLManager(hazelcast));
    }

    private HostACLManager(HazelcastInstance hazelcast)
    {
        this.acls = Hazelcast.getHostACLMap(hazelcast);
        this.protects = Hazelcast.getProtectedMap(hazelcast);
    }

    /**
     * With no host ACLs yet, lets the administrators run jobs as any user on any host, and
     * protects the root user.
     *
     * @return True if defaults were set.
     */
    public boolean initDefaults()
    {
        if (!this.acls.isEmpty() || !this.protects.keySet().isEmpty())
            return false;
        setACL(new HostACL(Role.ADMIN_NAME, Collections.singleton("*"), Collections.singleton("*")));
        setProtected(new Protected(Protected.Type.USER, "root"));
        return true;
    }

    public HostACL getACL(String userRole)
    {
        return this.acls.get(userRole);
    }

    public void setACL(HostACL acl)
    {
        this.acls.put(acl.getUserRole(), acl);
    }

    public HostACL deleteACL(String userRole)
    {
        return this.acls.remove(userRole);
    }

    /** The host ACLs, by user role. */
    public Collection<HostACL> getACLs()
    {
        return new ArrayList<>(new TreeSet<>(this.acls.values()));
    }

    public void setProtected(Protected value)
    {
        this.protects.put(value.getType(), value);
    }

    public boolean deleteProtected(Protected value)
    {
        return this.protects.remove(value.getType(), value);
    }

    public Collection<Protected> getProtected(Protected.Type type)
    {
        return new ArrayList<>(new TreeSet<>(this.protects.get(type)));
    }

    public boolean isProtected(Protected.Type type, String value)
    {
        return this.protects.containsEntry(type, new Protected(type, value));
    }
}
