/*
 * Sunrise or sunset schedule for a city, shifted by an offset, fired through FireTimeTrigger.
 * getEventTime runs the approximate sunrise equation for one local date, returning a UTC instant
 * or null when the sun stays up or down. getFireTimeAfter walks forward day by day in the city's
 * zone, applies the signed offset and returns the first shifted time strictly after the search
 * point. A method reference to getFireTimeAfter serves as the trigger's FireTimes function. The
 * city is stored by name in JSON and protobuf and looked up again on reading; the offset and its
 * direction are written only when non-zero.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.City;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;

/**
 * At sunrise or sunset in a city, shifted by an offset. The sun times come from the sunrise
 * equation (solar mean anomaly, ecliptic longitude, declination, hour angle) for the city's
 * latitude and longitude and the zenith of the chosen twilight.
 */
public class SolarSchedule extends Schedule
{
    public static final String JSON_ZENITH = "zenith";
    public static final String JSON_EVENT = "event";
    public static final String JSON_OFFSET_BEFORE = "before";
    public static final String JSON_OFFSET = "offset";
    public static final String JSON_CITY = "city";

    public enum Zenith
    {
        /**
         * Zenith angles in degrees from straight up: 90.8333 (90°50′) is the standard figure for
         * sunrise and sunset, and civil, nautical and astronomical twilight use 6, 12 and 18
         * degrees below the horizon.
         */
        OFFICIAL("Official", 90.8333), CIVIL("Civil", 96), NAUTICAL("Nautical", 102), ASTRONOMICAL("Astronomical", 108);

        /**
         * Two-way mapping to the protobuf zenith enum.
         */
        private static final EnumMap<Zenith, ProtoJob.SolarSchedule.Zenith> map = new EnumMap<>(Zenith.class, ProtoJob.SolarSchedule.Zenith.class, OFFICIAL, null);
        private final String label;
        private final double degrees;

        Zenith(String label, double degrees) { this.label = label; this.degrees = degrees; }
        public String getLabel() { return Localise.format(label); }
        public double getDegrees() { return degrees; }
        public ProtoJob.SolarSchedule.Zenith toProto() { return map.getB(this); }
        public static Zenith fromProto(ProtoJob.SolarSchedule.Zenith z) { return map.getA(z); }
    }

    public enum Event
    {
        SUNRISE("Sunrise"), SUNSET("Sunset");

        /**
         * Two-way mapping to the protobuf event enum.
         */
        private static final EnumMap<Event, ProtoJob.SolarSchedule.Event> map = new EnumMap<>(Event.class, ProtoJob.SolarSchedule.Event.class, SUNRISE, null);
        private final String label;

        Event(String label) { this.label = label; }
        public String getLabel() { return Localise.format(label); }
        public ProtoJob.SolarSchedule.Event toProto() { return map.getB(this); }
        public static Event fromProto(ProtoJob.SolarSchedule.Event e) { return map.getA(e); }
    }

    private Zenith zenith = Zenith.OFFICIAL;
    private Event event = Event.SUNRISE;
    private boolean offsetBefore = false;
    private Period offset = new Period(0, Period.Unit.SECOND);
    /**
     * The first listed city is the default, used only until fromJSON or fromProto sets one.
     */
    private City city = City.values.get(0);

    protected SolarSchedule()
    {
    }

    public SolarSchedule(Zenith zenith, Event event, Boolean offsetBefore, Period offset, City city)
    {
        this(null, Job.Action.START, zenith, event, offsetBefore, offset, city);
    }

    public SolarSchedule(Job job, Job.Action action, Zenith zenith, Event event, Boolean offsetBefore, Period offset, City city)
    {
        super(job, action);
        this.zenith = zenith;
        this.event = event;
        // A null direction means the offset is applied after the event.
        this.offsetBefore = offsetBefore != null && offsetBefore;
        // A null offset becomes zero seconds.
        this.offset = offset != null ? offset : new Period(0, Period.Unit.SECOND);
        this.city = city;
    }

    public Zenith getZenith() { return zenith; }
    public Event getEvent() { return event; }
    public boolean isOffsetBefore() { return offsetBefore; }
    public Period getOffset() { return offset; }
    public City getCity() { return city; }

    @Override
    public Type getType() { return Type.SOLAR; }

    @Override
    public String getDefinition(TimeZone timeZone)
    {
        String what = Localise.format("%1$s (%2$s) in %3$s", event.getLabel(), zenith.getLabel().toLowerCase(), city.getName());
        // A zero offset prints only the event, with no "before" or "after".
        return offset.getValue() == 0 ? what
                : Localise.format("%1$s %2$s %3$s", offset.toString(), offsetBefore ? "before" : "after", what);
    }

    /**
     * The time of the event on a local date at a place, or null if the sun does not rise or set
     * that day.
     */
    public static Instant getEventTime(LocalDate date, double latitude, double longitude, Zenith zenith, Event event)
    {
        // Longitude is in degrees east, and each 15 degrees is one hour; a longitude of 30 gives
        // lngHour 2.
        double lngHour = longitude / 15;
        // Approximate day of year at the event, taking 06:00 local time for sunrise and 18:00 for
        // sunset. For day 100, sunrise and lngHour 2: t = 100 + (6 - 2) / 24 ≈ 100.167.
        double t = date.getDayOfYear() + ((event == Event.SUNRISE ? 6 : 18) - lngHour) / 24;
        // Sun's mean anomaly in degrees.
        double m = 0.9856 * t - 3.289;
        // Sun's true longitude, kept in [0, 360).
        double l = normalise(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
        // atan only returns angles in two quadrants, so right ascension can land in a different
        // quadrant from l.
        double ra = normalise(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
        // Adding the quadrant difference moves ra into the same quadrant as l, and dividing by 15
        // turns degrees into hours.
        ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
        // Sine and cosine of the sun's declination.
        double sinDec = 0.39782 * sin(l);
        double cosDec = Math.cos(Math.asin(sinDec));
        // Cosine of the local hour angle; latitude is in degrees north.
        double cosH = (cos(zenith.getDegrees()) - sinDec * sin(latitude)) / (cosDec * cos(latitude));
        // Outside [-1, 1] the sun never reaches the zenith angle that day (polar day or night), so
        // there is no event.
        if (cosH > 1 || cosH < -1) return null;
        double h = Math.toDegrees(Math.acos(cosH));
        // Sunrise lies before the meridian, hence 360 - h; dividing by 15 gives hours.
        h = (event == Event.SUNRISE ? 360 - h : h) / 15;
        // Local mean time minus the longitude hours gives UTC, kept in [0, 24).
        double ut = normalise(h + ra - 0.06571 * t - 6.622 - lngHour, 24);
        // ut is the hour of the day in UTC; pick the UTC day that puts the event near local noon's day
        Instant instant = date.atStartOfDay(ZoneOffset.UTC).toInstant().plusMillis(Math.round(ut * 3600000));
        // Approximate local solar hour of the event.
        double localHours = ut + lngHour;
        // Past 24, the event belongs to the previous UTC day. With lngHour 10 and ut 20, local
        // time is 30, i.e. 06:00 of the next local day, so the instant moves back one day. Below 0
        // it moves forward: with lngHour -10 and ut 4, local time is -6.
        if (localHours >= 24) instant = instant.minusSeconds(86400);
        else if (localHours < 0) instant = instant.plusSeconds(86400);
        return instant;
    }

    private static double sin(double degrees) { return Math.sin(Math.toRadians(degrees)); }
    private static double cos(double degrees) { return Math.cos(Math.toRadians(degrees)); }
    /**
     * Maps any value into [0, range), including negatives: normalise(-30, 360) = ((-30 % 360) +
     * 360) % 360 = 330.
     */
    private static double normalise(double value, double range) { return ((value % range) + range) % range; }

    /** The next fire time strictly after a time. */
    public Date getFireTimeAfter(Date after)
    {
        // Signed shift in milliseconds: negative for an offset before the event.
        long shift = (offsetBefore ? -1 : 1) * offset.getMilliseconds();
        // Dates are taken in the city's zone, not the job's.
        ZoneId zone = city.getTimeZone().toZoneId();
        // Starting two days early means an event on an earlier date still counts when the offset
        // or the zone moves its time past the search point.
        LocalDate date = after.toInstant().atZone(zone).toLocalDate().minusDays(2);
        // Up to 400 days, more than a year, so long runs of days with no event are crossed; null
        // is returned if none is found.
        for (int i = 0; i < 400; i++, date = date.plusDays(1))
        {
            Instant instant = getEventTime(date, city.getLatitude(), city.getLongitude(), zenith, event);
            // Strictly after, as FireTimes requires.
            if (instant != null && instant.toEpochMilli() + shift > after.getTime()) return new Date(instant.toEpochMilli() + shift);
        }
        return null;
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder()
    {
        // FireTimes extends Serializable, so this method reference is serializable and carries
        // this schedule with it.
        return new FireTimeTrigger.Builder(this::getFireTimeAfter);
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = super.toJSON();
        json.put(JSON_ZENITH, zenith.name());
        json.put(JSON_EVENT, event.name());
        if (offset.getValue() != 0)
        {
            // The offset and its direction are written only when the offset is non-zero; fromJSON
            // defaults both when they are missing.
            json.put(JSON_OFFSET, offset.toString(true));
            json.put(JSON_OFFSET_BEFORE, offsetBefore);
        }
        // The city is stored by name and looked up again when read.
        json.put(JSON_CITY, city.getName());
        return json;
    }

    @Override
    public SolarSchedule fromJSON(JSONObject json) throws JSONException
    {
        super.fromJSON(json);
        try
        {
            // Missing zenith, event or offset keys fall back to official, sunrise and zero; a bad
            // value becomes a JSONException.
            zenith = Zenith.valueOf(json.optString(JSON_ZENITH, Zenith.OFFICIAL.name()).toUpperCase());
            event = Event.valueOf(json.optString(JSON_EVENT, Event.SUNRISE.name()).toUpperCase());
            offset = new Period(json.optString(JSON_OFFSET, "0 seconds"), Period.Unit.MINUTE);
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(Localise.format("invalid solar schedule %1$s - %2$s", json.toString(), e.getMessage()));
        }
        offsetBefore = json.optBoolean(JSON_OFFSET_BEFORE, false);
        // The city is required: a missing key fails in getString, and an unknown name returns null
        // and is rejected on the next line.
        city = findCity(json.getString(JSON_CITY));
        if (city == null) throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_CITY, json.getString(JSON_CITY)));
        return this;
    }

    private static City findCity(String name)
    {
        // Case-insensitive linear search; the first matching city wins.
        for (City c : City.values) if (c.getName().equalsIgnoreCase(name)) return c;
        return null;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto()
    {
        ProtoJob.SolarSchedule.Builder builder = ProtoJob.SolarSchedule.newBuilder()
                .setZenith(zenith.toProto()).setEvent(event.toProto()).setCity(city.getName());
        // Offset and direction are omitted when the offset is zero, as in toJSON.
        if (offset.getValue() != 0) builder.setOffset(offset.toProto()).setOffsetBefore(offsetBefore);
        return super.toProto().setSolarExt(builder);
    }

    @Override
    public SolarSchedule fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The extension is parsed first; Schedule.fromProto then parses the same bytes for the
        // action.
        ProtoJob.SolarSchedule proto = ProtoJob.Schedule.parseFrom(data).getSolarExt();
        super.fromProto(data);
        zenith = Zenith.fromProto(proto.getZenith());
        event = Event.fromProto(proto.getEvent());
        // Read even when no offset is set; an unset bool field reads as false.
        offsetBefore = proto.getOffsetBefore();
        // A missing offset means zero.
        offset = proto.hasOffset() ? new Period().fromProto(proto.getOffset().toByteArray()) : new Period(0, Period.Unit.SECOND);
        city = findCity(proto.getCity());
        // A city name not in City.values is rejected.
        if (city == null) throw new InvalidProtocolBufferException("unknown city " + proto.getCity());
        return this;
    }
}
