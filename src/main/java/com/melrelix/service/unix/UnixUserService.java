package com.melrelix.service.unix;

/**
 * The settings of the Unix user service (users and groups of the server's host), which the
 * server registers at start-up. The service itself is not in this program, so this class declares
 * no settings; the users are the server's own (see server.UserManager).
 */
public final class UnixUserService
{
    private UnixUserService()
    {
    }
}
