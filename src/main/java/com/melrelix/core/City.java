/*
 * Each city is an immutable value with a position in degrees and a time zone id, and the
 * constructor is private, so the code here makes cities only in the list of sixteen built-in ones;
 * the time zone is looked up from its id on each call.
 */
package com.melrelix.core;

import java.io.Serializable;
import java.util.List;
import java.util.TimeZone;

/**
 * A city with its position and time zone, for sunrise and sunset schedules. Cities are compared
 * by name; toString() is the name.
 */
public class City implements Serializable
{
    /**
     * Kept fixed so that a serialized city can be read back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** The built-in cities, by name. */
    public static final List<City> values = List.of(
        new City("Auckland", -36.8485, 174.7633, "Pacific/Auckland"),
        new City("Berlin", 52.5200, 13.4050, "Europe/Berlin"),
        new City("Chicago", 41.8781, -87.6298, "America/Chicago"),
        new City("Dubai", 25.2048, 55.2708, "Asia/Dubai"),
        new City("Hong Kong", 22.3193, 114.1694, "Asia/Hong_Kong"),
        new City("Johannesburg", -26.2041, 28.0473, "Africa/Johannesburg"),
        new City("London", 51.5074, -0.1278, "Europe/London"),
        new City("Los Angeles", 34.0522, -118.2437, "America/Los_Angeles"),
        new City("Mumbai", 19.0760, 72.8777, "Asia/Kolkata"),
        new City("New York", 40.7128, -74.0060, "America/New_York"),
        new City("Paris", 48.8566, 2.3522, "Europe/Paris"),
        new City("Sao Paulo", -23.5505, -46.6333, "America/Sao_Paulo"),
        new City("Singapore", 1.3521, 103.8198, "Asia/Singapore"),
        new City("Sydney", -33.8688, 151.2093, "Australia/Sydney"),
        new City("Tokyo", 35.6762, 139.6503, "Asia/Tokyo"),
        new City("Toronto", 43.6532, -79.3832, "America/Toronto"));

    /** The city name. */
    private final String name;
    /** Degrees north, negative for south. */
    private final double latitude;
    /** Degrees east, negative for west. */
    private final double longitude;
    /** The time zone id. */
    private final String timeZone;

    /**
     * The arguments are not checked, so a latitude, longitude or zone id out of range is kept as
     * given.
     */
    private City(String name, double latitude, double longitude, String timeZone)
    {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZone = timeZone;
    }

    public String getName()
    {
        return this.name;
    }

    public double getLatitude()
    {
        return this.latitude;
    }

    public double getLongitude()
    {
        return this.longitude;
    }

    public TimeZone getTimeZone()
    {
        // TimeZone.getTimeZone gives GMT for an id it does not know, so a mistyped id yields GMT
        // rather than an error; each call returns a fresh TimeZone that callers may change.
        return TimeZone.getTimeZone(this.timeZone);
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    @Override
    public boolean equals(Object o)
    {
        // Position and zone are ignored here, so two cities with the same name are equal; hashCode
        // also uses only the name, which keeps them consistent in sets and maps.
        return o instanceof City && ((City) o).name.equals(this.name);
    }

    @Override
    public int hashCode()
    {
        return this.name.hashCode();
    }
}
