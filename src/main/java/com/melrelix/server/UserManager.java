package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.PersistCommand;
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

    /** The name of the administrator that a server with no user creates. */
    public static final String ADMIN_USER = "admin";

    /** The password of the administrator that a server with no user creates on its start. */
    @StringConfig.Annotation(startup = true, secret = true, description = "The password of the administrator admin, created on a start with no user.")
    public static final String ADMIN_PASSWORD = "MELRELIX_ADMIN_PASSWORD";

    static
    {
        Configs.addConfigs(UserManager.class);
    }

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

    /**
     * Returns the user of a name and password, or null when they are not those of an active
     * user.
     */
    public User authenticate(String name, String password)
    {
        if (StringUtils.isNullOrEmpty(name) || password == null)
            return null;
        if (this.userService != null)
            return this.userService.authenticateUser(name, password);

        User user = this.users.get(name);

        return user != null && user.getStatus() == User.Status.ACTIVE && user.checkPassword(password) ? user : null;
    }

    /**
     * Creates the administrator, admin with the admin role and the password MELRELIX_ADMIN_PASSWORD,
     * when the server keeps its own users and has none; persists it as a commit of its own.
     *
     * @return True if it was created.
     */
    public synchronized boolean initAdmin(PersistManager persistManager)
    {
        if (this.userService != null || !this.users.isEmpty())
            return false;

        String password;

        try
        {
            password = Configs.getPassword(ADMIN_PASSWORD);
        }
        catch (IOException e)
        {
            Localise.logError(logger, "Could not read %1$s - %2$s", ADMIN_PASSWORD, e.getMessage());
            return false;
        }
        if (StringUtils.isNullOrEmpty(password))
        {
            Localise.logWarn(logger, "There is no user, and %1$s is not set to create the administrator %2$s", ADMIN_PASSWORD, ADMIN_USER);
            return false;
        }

        User user = new User(ADMIN_USER);
        int changeGroup = Change.createGroup();
        PersistCommand command = new PersistCommand(changeGroup, Localise.format("Administrator %1$s created", ADMIN_USER));

        user.setDescription(Localise.format("Administrator"));
        user.addRole(Role.ADMIN_NAME);
        user.setOsUser(false);
        user.setPassword(password);
        setUser(user);
        persistManager.save(user, null, changeGroup);
        command.setClientId("");
        persistManager.commit(command, null);
        Localise.logInfo(logger, "Created the administrator %1$s", ADMIN_USER);
        return true;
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
