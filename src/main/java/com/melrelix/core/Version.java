package com.melrelix.core;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A release version, written "major.minor.patch[-type][+yyMMdd]", such as "1.2.3",
 * "1.2.3-testing" or "1.2.3+240315". No type means STABLE; an unknown type means DEVELOPMENT. The
 * build date is a UTC day. Text that is not a version gives 0.0.0, so getMajor() is 0.
 */
public class Version implements Comparable<Version>
{
    /** Version text: numbers, optional type, optional build date. */
    private static final Pattern PATTERN = Pattern.compile("\\s*v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-([A-Za-z]+))?(?:\\+(\\d{6}))?\\s*");
    /** The build string date form. */
    private static final DateTimeFormatter BUILD_FORMAT = DateTimeFormatter.ofPattern("yyMMdd");
    /** The build string of no expiry. */
    private static final String NO_EXPIRY = "999999";

    private int major;
    private int minor;
    private int patch;
    private Type type = Type.STABLE;
    /** Build date in epoch milliseconds; 0 when none was given. */
    private long buildDate;

    /**
     * Creates a version from its text.
     *
     * @param text The version text.
     */
    public Version(String text)
    {
        Matcher matcher = PATTERN.matcher(text != null ? text : "");

        if (matcher.matches())
        {
            try
            {
                this.major = Integer.parseInt(matcher.group(1));
                this.minor = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
                this.patch = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
                if (matcher.group(5) != null)
                    this.buildDate = LocalDate.parse(matcher.group(5), BUILD_FORMAT).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            }
            catch (NumberFormatException | DateTimeParseException e)
            {
                this.major = this.minor = this.patch = 0;
                this.buildDate = 0;
                return;
            }
            if (matcher.group(4) != null)
                this.type = Type.parse(matcher.group(4));
        }
    }

    public int getMajor()
    {
        return this.major;
    }

    public Type getType()
    {
        return this.type;
    }

    /**
     * Returns the build date, the epoch when none was given.
     *
     * @return The build date
     */
    public Date getBuildDate()
    {
        return new Date(this.buildDate);
    }

    /**
     * Returns the full version text, which the constructor reads back, such as
     * "1.2.3-testing+240315". The type is left out when STABLE and the date when not given.
     *
     * @return The build string
     */
    public String getBuildString()
    {
        return this.toString()
            + (this.type != Type.STABLE ? "-" + this.type.name().toLowerCase() : "")
            + (this.buildDate != 0 ? "+" + getBuildString(this.getBuildDate()) : "");
    }

    /**
     * Returns a date as a build date string "yyMMdd" (UTC), such as "240315".
     *
     * @param date The date, or null for no expiry.
     * @return The date string, "999999" for null
     */
    public static String getBuildString(Date date)
    {
        return date != null ? BUILD_FORMAT.format(date.toInstant().atZone(ZoneOffset.UTC)) : NO_EXPIRY;
    }

    /**
     * Returns "major.minor.patch".
     */
    @Override
    public String toString()
    {
        return this.major + "." + this.minor + "." + this.patch;
    }

    /**
     * Orders by major, minor and patch, then type (DEVELOPMENT before TESTING before STABLE), then
     * build date.
     */
    @Override
    public int compareTo(Version other)
    {
        int c = Integer.compare(this.major, other.major);

        if (c == 0)
            c = Integer.compare(this.minor, other.minor);
        if (c == 0)
            c = Integer.compare(this.patch, other.patch);
        if (c == 0)
            c = this.type.compareTo(other.type);
        if (c == 0)
            c = Long.compare(this.buildDate, other.buildDate);

        return c;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && this.compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.major, this.minor, this.patch, this.type, this.buildDate);
    }

    /**
     * Release types, in ascending order of stability.
     */
    public enum Type
    {
        DEVELOPMENT,
        TESTING,
        STABLE;

        /**
         * Returns the type named by text, ignoring case; DEVELOPMENT for any other text.
         */
        private static Type parse(String text)
        {
            for (Type type : values())
                if (type.name().equalsIgnoreCase(text))
                    return type;

            return DEVELOPMENT;
        }
    }
}
