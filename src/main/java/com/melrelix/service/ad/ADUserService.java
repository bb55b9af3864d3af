package com.melrelix.service.ad;

/**
 * The settings of the Active Directory user service, which the server registers at start-up
 * with early access (MELRELIX_EARLY_ACCESS). That service is not part of this build, so it
 * declares no settings yet; the users are the server's own (see server.UserManager).
 */
public final class ADUserService
{
    private ADUserService()
    {
    }
}
