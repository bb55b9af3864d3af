package com.melrelix.core;

import java.util.regex.Pattern;

/**
 * A name pattern: "*" matches any text within one name segment, "**" any text, "?" one
 * character. A null or empty pattern matches everything.
 */
public class Filter
{
    /** The pattern. */
    private final String pattern;
    /** The compiled pattern, or null to match everything. */
    private final Pattern regex;

    public Filter(String pattern)
    {
        this.pattern = pattern;
        this.regex = StringUtils.isNullOrEmpty(pattern) ? null : Pattern.compile(toRegex(pattern));
    }

    private static String toRegex(String pattern)
    {
        StringBuilder s = new StringBuilder();

        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);

            if (c == '*' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '*')
            {
                s.append(".*");
                i++;
            }
            else if (c == '*')
                s.append("[^/]*");
            else if (c == '?')
                s.append("[^/]");
            else
                s.append(Pattern.quote(String.valueOf(c)));
        }
        return s.toString();
    }

    public String getPattern()
    {
        return this.pattern;
    }

    public boolean matches(String text)
    {
        return this.regex == null || (text != null && this.regex.matcher(text).matches());
    }

    public boolean matches(Name name)
    {
        return name != null && matches(name.toString());
    }

    @Override
    public String toString()
    {
        return this.pattern;
    }
}
