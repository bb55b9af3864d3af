package com.melrelix.service.ad;

/**
 * The settings of the Active Directory user service, which the server registers at start-up
 * with early access (MELRELIX_EARLY_ACCESS). The service itself is not in this program, so
 * this class declares no settings; the users are the server's own (see server.UserManager).
 */
public final class ADUserService
{
    private ADUserService()
    {
    }
}
