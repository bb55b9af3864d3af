package com.melrelix.core.user;

import com.melrelix.core.Filter;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;

import java.util.Set;

/**
 * A service that holds the users and roles, such as a directory.
 */
public abstract class UserService extends Service
{
    protected UserService(String serviceName)
    {
        super(serviceName);
    }

    /**
     * Returns the user if the password is right, or null.
     */
    public abstract User authenticateUser(String name, String password);

    public abstract void changePassword(String name, String password, String newPassword) throws ServiceException;

    /**
     * Starts a password reset, such as sending the user a code.
     */
    public abstract void resetPassword(String name) throws ServiceException;

    /**
     * Ends a password reset with the code the user received.
     */
    public abstract void resetPassword(String name, String token, String newPassword) throws ServiceException;

    /**
     * Returns the user, or null.
     */
    public User getUser(String name)
    {
        return getUser(name, false);
    }

    /**
     * Returns the user, or null.
     *
     * @param refresh True to read it from the service rather than from a cache.
     */
    public abstract User getUser(String name, boolean refresh);

    /**
     * Returns the users whose names the filter matches; a null filter matches all.
     */
    public abstract Set<User> getUsers(Filter filter);

    public abstract boolean isUser(String name);

    public abstract User createUser(User user, String password) throws ServiceException;

    public abstract User updateUser(User user) throws ServiceException;

    public abstract boolean deleteUser(String name) throws ServiceException;

    public abstract Role getRole(String name);

    public abstract Set<Role> getRoles(Filter filter);

    public abstract boolean isRole(String name);

    /**
     * Reads the users and roles again.
     */
    public abstract void refresh();
}
