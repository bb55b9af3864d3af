package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.Persist;
import com.melrelix.service.aws.AWSUserService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

/**
 * The users and roles. By default they are the server's own, persisted with the rest of its
 * data and shared through the cluster; with a Cognito user pool configured
 * ("aws.cognito.pool.id") they come from that user service instead.
 */
public class UserManager implements Persist.Listener
{
    static final Logger logger = LogUtils.getLogger(UserManager.class);

    private static final Map<String, UserManager> managers = new HashMap<>();

    private final HazelcastInstance hazelcast;
    private final IMap<String, User> users;
    /** The roles in their serialised form, as a role is not Serializable. */
    private final IMap<String, byte[]> roles;
    private UserService userService = null;

    public static synchronized UserManager getInstance(HazelcastInstance hazelcast)
    {
        return managers.computeIfAbsent(hazelcast.getName(), k -> new UserManager(hazelcast));
    }

    private UserManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        this.users = hazelcast.getMap("users");
        this.roles = hazelcast.getMap("roles");
        if (!this.roles.containsKey(Role.ADMIN_NAME))
            setRole(Role.ADMIN);
        if (!this.roles.containsKey(Role.EVERYONE_NAME))
            setRole(Role.EVERYONE);
    }

    /**
     * Connects the configured user service, or none for the server's own users.
     *
     * @throws ServiceException The user service could not connect.
     */
    public synchronized void reloadService() throws ServiceException
    {
        if (this.userService != null)
            this.userService.disconnect();
        this.userService = null;
        if (!StringUtils.isNullOrEmpty((String) Configs.get(AWSUserService.AWS_COGNITO_POOL_ID)))
        {
            UserService service = new AWSUserService(this.hazelcast);

            this.userService = service;
            service.connect();
        }
    }

    /**
     * Returns the user service, or null when the users are the server's own.
     */
    public UserService getUserService()
    {
        return this.userService;
    }

    public User getUser(String name)
    {
        return this.userService != null ? this.userService.getUser(name) : this.users.get(name);
    }

    public Set<User> getUsers()
    {
        return this.userService != null ? this.userService.getUsers(null) : new TreeSet<>(this.users.values());
    }

    public void setUser(User user)
    {
        this.users.put(user.getName(), user);
    }

    public User removeUser(String name)
    {
        return this.users.remove(name);
    }

    public Role getRole(String name)
    {
        if (this.userService != null)
            return this.userService.getRole(name);

        byte[] data = this.roles.get(name);

        try
        {
            return data != null ? (Role) new MessageSerializer().read(data) : null;
        }
        catch (IOException e)
        {
            Localise.logError(logger, "Could not read role %1$s - %2$s", name, e.getMessage());
            return null;
        }
    }

    public Set<Role> getRoles()
    {
        if (this.userService != null)
            return this.userService.getRoles(null);

        Set<Role> set = new TreeSet<>();

        for (String name : this.roles.keySet())
        {
            Role role = getRole(name);

            if (role != null)
                set.add(role);
        }
        return set;
    }

    public void setRole(Role role)
    {
        try
        {
            this.roles.put(role.getName(), new MessageSerializer().write(role));
        }
        catch (IOException e)
        {
            Localise.logError(logger, "Could not keep role %1$s - %2$s", role.getName(), e.getMessage());
        }
    }

    public boolean removeRole(String name)
    {
        return this.roles.remove(name) != null;
    }

    @Override
    public void messageLoaded(Name name, Message<?> message)
    {
        if (message instanceof User)
            setUser((User) message);
        else if (message instanceof Role)
            setRole((Role) message);
        else
            Localise.logWarn(logger, "Unsupported message type %1$s", message.getClass().getName());
    }
}
