package com.melrelix.core;

/**
 * The names of the groups the server keeps for itself.
 */
public class BlissUtils
{
    /** The server's own jobs, such as the calendar updater. */
    public static final Name ADMIN_DIR = Name.parse("/admin");
    /** The ACL records. */
    public static final Name ACL_DIR = Name.parse("/admin/acls");
    /** The calendars, the built-in ones among them. */
    public static final Name CALENDAR_DIR = Name.parse("/calendars");

    private BlissUtils()
    {
    }
}
