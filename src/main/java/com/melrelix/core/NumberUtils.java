package com.melrelix.core;

/**
 * Number helpers.
 */
public class NumberUtils
{
    /**
     * Returns the number in digits followed by its English ordinal suffix: 1st, 2nd, 3rd, 4th,
     * 11th, 12th, 13th, 21st, 102nd and so on.
     */
    public static String getOrdinalHybrid(int n)
    {
        int lastTwo = Math.abs(n % 100);
        String suffix;

        if (lastTwo >= 11 && lastTwo <= 13)
            suffix = "th";
        else
            switch (lastTwo % 10)
            {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
            }
        return n + suffix;
    }
}
