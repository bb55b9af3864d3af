package com.melrelix.core;

import java.util.regex.Pattern;

/**
 * E-mail helpers.
 */
public class MailUtils
{
    private static final Pattern ADDRESS = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private MailUtils()
    {
    }

    /** True for a plain address "local@domain.tld" (a comma-separated list of them also passes). */
    public static boolean isValidAddress(String address)
    {
        if (StringUtils.isNullOrEmpty(address)) return false;
        for (String a : address.split(","))
            if (!ADDRESS.matcher(a.trim()).matches()) return false;
        return true;
    }
}
