/*
 * Stores user ACLs through the data manager and answers whether one named item may trigger
 * another, caching each answer in a cluster map keyed by source and target. Persisted messages are
 * routed by type, either to this manager or to the host ACL manager. When an entry in the ACL map
 * is added, removed or updated on this member, the whole trigger cache is emptied under the same
 * lock that canTrigger holds while it computes and stores an answer. There is one manager per
 * Hazelcast instance name, obtained through getInstance.
 */
package com.melrelix.server;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.ACLValidator;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.ACLList;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.ProtectedList;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MapEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Manage user and host ACLs
 */
public class ACLManager extends ACLValidator implements EntryListener<Name, ACL>,
        Persist.Listener {
    final static Logger logger = LogUtils.getLogger(ACLManager.class);

    /**
     * Key of the single lock on the trigger map, shared by canTrigger and clearTriggerPermissions.
     */
    private static final String LOCK_NAME = "lock";
    /*
     * Hold a manager per hazelcast instance
     */    
    private static Map<String, ACLManager> managers = new HashMap<String, ACLManager>();

    private DataManager data;
    /**
     * Cached canTrigger answers keyed "source;target", holding false as well as true, so a denial
     * is not recomputed either.
     */
    private IMap<String, Boolean> triggerPermissions;
    private HostACLManager hostACLManager;

    /**
     * Synchronized on the class, so two first calls for the same instance name cannot build two
     * managers; instances that share a name share one manager.
     */
    public static synchronized ACLManager getInstance(HazelcastInstance hazelcast) {
        String name = hazelcast.getName();
        ACLManager manager = managers.get(name);
        if (manager == null) {
            manager = new ACLManager(hazelcast);
            managers.put(name, manager);
        }
        return manager;
    }

    /**
     * The entry listener is registered last, after triggerPermissions is assigned, because every
     * entry event calls clearTriggerPermissions; being a local listener, it fires only for entries
     * this member owns.
     */
    private ACLManager(HazelcastInstance hazelcast) {
        super(hazelcast);
        this.data = DataManager.getInstance(hazelcast);
        this.triggerPermissions = Hazelcast.getACLTriggerPermissionMap(hazelcast);
        this.hostACLManager = HostACLManager.getInstance(hazelcast);
        this.data.getACLs().addLocalEntryListener(this);
    }

    /*
     * Load the default ACLs for any system directory that has none.
     */
    public boolean initDefaults() {
        // Counts the ACLs actually stored, so the result is true only when something was written;
        // a directory that already has any ACL is skipped, so existing entries are never
        // overwritten or topped up.
        int changes = 0;
        Name name = Name.ROOT;
        if (!hasACL(name)) {
            changes += setACL(new ACL(name, Role.ADMIN_NAME, ACL.Permission.ANY)) ? 1 : 0;
            changes += setACL(new ACL(name, Role.EVERYONE_NAME, ACL.Permission.READ)) ? 1 : 0;
        }
        name = BlissUtils.ACL_DIR;
        if (!hasACL(name)) {
            changes += setACL(new ACL(name, Role.ADMIN_NAME, ACL.Permission.ANY)) ? 1 : 0;
            changes += setACL(new ACL(name, Role.EVERYONE_NAME, ACL.Permission.READ)) ? 1 : 0;
        }
        name = BlissUtils.ADMIN_DIR;
        if (!hasACL(name)) {
            // The admin directory gets no EVERYONE read entry, unlike root, the ACL directory and
            // the calendar directory.
            changes += setACL(new ACL(name, Role.ADMIN_NAME, ACL.Permission.ANY)) ? 1 : 0;
        }
        name = BlissUtils.CALENDAR_DIR;
        if (!hasACL(name)) {
            changes += setACL(new ACL(name, Role.ADMIN_NAME, ACL.Permission.ANY)) ? 1 : 0;
            changes += setACL(new ACL(name, Role.EVERYONE_NAME, ACL.Permission.READ)) ? 1 : 0;
        }
        // Host defaults count as at most one change, whatever number of host ACLs they add.
        changes += hostACLManager.initDefaults() ? 1 : 0;

        return changes > 0;
    }

    public boolean setACL(ACL acl) {
        return data.addACL(acl);
    }

    public boolean deleteACL(ACL acl) {
        return data.removeACL(acl);
    }

    /**
     * Grants when the source gives READ to a role that holds EXECUTE on the target, with EVERYONE
     * always counted as such a role. For example, if the target grants EXECUTE to "ops" and the
     * source grants READ to "ops", the result is true; if the source grants READ only to EVERYONE,
     * the result is true whatever the target says.
     */
    public boolean canTrigger(Name source, Name target) {
        final String key = source.toString() + ';' + target.toString();
        boolean canTrigger;
        // A cache hit is read without the lock; on a miss, two callers may both compute, and each
        // then stores the same answer.
        Boolean cached = triggerPermissions.get(key);
        if (cached == null) {
            canTrigger = false;
            // Decided and cached under the lock that clears take, so a clear for an ACL change
            // made meanwhile comes after the put and drops this answer.
            triggerPermissions.lock(LOCK_NAME);
            try {
                Set<String> usersRoles = new HashSet<String>();
                usersRoles.add(Role.EVERYONE_NAME);
                for (ACL acl : getACLs(target)) {
                    if (acl.hasPermission(ACL.Permission.EXECUTE)) {
                        usersRoles.add(acl.getUserRole());
                    }
                }
                for (ACL acl : getACLs(source)) {
                    if (acl.hasPermission(ACL.Permission.READ)
                            && usersRoles.contains(acl.getUserRole())) {
                        canTrigger = true;
                        break;
                    }
                }
                triggerPermissions.put(key, canTrigger);
            } finally {
                triggerPermissions.unlock(LOCK_NAME);
            }
        } else {
            canTrigger = cached;
        }
        return canTrigger;
    }

    private void clearTriggerPermissions() {
        triggerPermissions.lock(LOCK_NAME);
        try {
            // The map is cleared only when something is cached, so most ACL changes cost only the
            // lock.
            if (!triggerPermissions.isEmpty()) {
                triggerPermissions.clear();
            }
        } finally {
            triggerPermissions.unlock(LOCK_NAME);
        }
    }



    @Override
    public void messageLoaded(Name name, Message<?> message) {
        // Dispatches on the concrete message type; list messages are applied one element at a
        // time, in list order.
        if (message instanceof ACL) {
            setACL((ACL) message);
        } else if (message instanceof ACLList) {
            for (ACL acl : ((ACLList) message).getValues()) {
                setACL(acl);
            }
        } else if (message instanceof HostACL) {
            hostACLManager.setACL((HostACL) message);
        } else if (message instanceof HostACLList) {
            for (HostACL acl : ((HostACLList) message).getValues()) {
                hostACLManager.setACL(acl);
            }
        } else if (message instanceof Protected) {
            hostACLManager.setProtected((Protected) message);
        } else if (message instanceof ProtectedList) {
            for (Protected value : ((ProtectedList) message).getValues()) {
                hostACLManager.setProtected(value);
            }
        } else {
            // Any other message type is logged and ignored.
            Localise.logWarn(logger, "Unsupported message type %1$s", message.getClass().getName());
        }
    }

    @Override
    public void entryAdded(EntryEvent<Name, ACL> event) {
        // The whole cache is dropped, not just the keys naming this entry, because a single ACL
        // can affect many source and target pairs.
        clearTriggerPermissions();
    }

    @Override
    public void entryRemoved(EntryEvent<Name, ACL> event) {
        clearTriggerPermissions();
    }

    @Override
    public void entryUpdated(EntryEvent<Name, ACL> event) {
        clearTriggerPermissions();
    }

    @Override
    public void entryEvicted(EntryEvent<Name, ACL> event) {
        // Eviction and clearing are only logged; the trigger cache is left as it is.
        Localise.logWarn(logger, "Map %1$s entry %2$s unexpectedly evicted", triggerPermissions
                .getName(), event.getKey().toString());
    }

    @Override
    public void mapCleared(MapEvent event) {
        Localise.logWarn(logger, "Map %1$s unexpectedly cleared", triggerPermissions.getName());
    }

    @Override
    public void mapEvicted(MapEvent event) {
        Localise.logWarn(logger, "Map %1$s unexpectedly evicted", triggerPermissions.getName());
    }
}
