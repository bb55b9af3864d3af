package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * The server licence of the cluster and its limits on servers, jobs and calendars. Only the
 * evaluation licence exists (see {@link License}); its limits always apply.
 */
public class LicenseManager
{
    static final Logger logger = LogUtils.getLogger(LicenseManager.class);

    private static final String LICENSE_MAP = "license";
    private static final String SERVER = "server";

    /** A licence limit was reached, or the licence has expired. */
    public static class LicenseException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public LicenseException(String message)
        {
            super(message);
        }
    }

    private static final Map<String, LicenseManager> managers = new HashMap<>();

    private final IMap<String, License> licenses;
    /** The jobs this server made for itself; they do not count against the job limit. */
    private int serverJobs = 0;

    public static synchronized LicenseManager getInstance(HazelcastInstance hazelcast)
    {
        return managers.computeIfAbsent(hazelcast.getName(), k -> new LicenseManager(hazelcast));
    }

    private LicenseManager(HazelcastInstance hazelcast)
    {
        this.licenses = hazelcast.getMap(LICENSE_MAP);
    }

    /**
     * Returns the cluster's licence: the one loaded, else the one of "melrelix.license" (the
     * evaluation licence, whatever its text).
     */
    public License getServerLicense()
    {
        License license = this.licenses.get(SERVER);

        return license != null ? license : new License((String) Configs.get(Configs.LICENSE));
    }

    /**
     * Makes a licence the cluster's.
     *
     * @throws LicenseException The licence has expired.
     */
    public void loadServerLicense(License license) throws LicenseException
    {
        this.licenses.put(SERVER, license);
        if (license.isExpired())
        {
            String message = license.getExpiryMessage();

            Localise.logFatal(logger, message);
            throw new LicenseException(message);
        }
        if (license.getExpiryMessage() != null)
            Localise.logWarn(logger, license.getExpiryMessage());
    }

    /**
     * Counts one of the jobs the server makes for itself, such as the calendar updater.
     */
    public void addServerJob()
    {
        this.serverJobs++;
    }

    public int getServerJobs()
    {
        return this.serverJobs;
    }

    /**
     * Checks that one more server may join.
     *
     * @param servers The servers running now.
     */
    public void checkServerLimit(int servers) throws LicenseException
    {
        int max = getServerLicense().getMaxServers();

        if (servers >= max)
            throw new LicenseException(Localise.format("%1$d of %2$d servers are running", servers, max));
    }

    /**
     * Checks that one more job may be added.
     *
     * @param jobs The jobs there are now, the server's own among them.
     */
    public void checkJobLimit(int jobs) throws LicenseException
    {
        int max = getServerLicense().getMaxJobs();

        if (jobs - this.serverJobs >= max)
            throw new LicenseException(Localise.format("The license allows %1$d jobs", max));
    }

    /**
     * Checks that one more calendar may be added.
     *
     * @param calendars The calendars there are now, less the built-in ones.
     */
    public void checkCalendarLimit(int calendars) throws LicenseException
    {
        int max = getServerLicense().getMaxCalendars();

        if (calendars >= max)
            throw new LicenseException(Localise.format("The license allows %1$d calendars", max));
    }
}
