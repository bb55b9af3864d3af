package com.melrelix.core;

/**
 * Boolean helpers.
 */
public class BooleanUtils
{
    /**
     * Returns "yes" or "no", localised.
     */
    public static String toYesNo(boolean b)
    {
        return Localise.format(b ? "yes" : "no");
    }
}
