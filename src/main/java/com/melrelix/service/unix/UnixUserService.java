package com.melrelix.service.unix;

/**
 * The settings of the Unix user service (users and groups of the server's host), which the
 * server registers at start-up. That service is not part of this build, so it declares no
 * settings yet; the users are the server's own (see server.UserManager).
 */
public final class UnixUserService
{
    private UnixUserService()
    {
    }
}
