package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time given as a whole number of one unit, such as "15 minutes". The text form is
 * the value, a space and the unit label, plural unless the value is 1: "1 minute", "10 seconds",
 * "0 seconds". Parsing ignores case and spaces, takes a singular or plural label, reads a bare
 * label as 1 of that unit ("minute") and a bare number as the default unit when one is given.
 */
public class Period implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Optional value followed by an optional unit label. */
    private static final Pattern PATTERN = Pattern.compile("\\s*(\\d+)?\\s*([a-zA-Z]+)?\\s*");

    /** The number of units. */
    private int value;
    /** The unit. */
    private Unit unit;

    /**
     * Creates a period of 0 seconds.
     */
    public Period()
    {
        this(0, Unit.SECOND);
    }

    /**
     * Creates a period.
     *
     * @param value The number of units.
     * @param unit  The unit.
     */
    public Period(int value, Unit unit)
    {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Creates a period from text such as "10 seconds". A unit is required.
     *
     * @param text The period text.
     * @throws IllegalArgumentException The text is not a period.
     */
    public Period(String text) throws IllegalArgumentException
    {
        this(text, null);
    }

    /**
     * Creates a period from text such as "10 seconds", where a bare number is in defaultUnit.
     *
     * @param text        The period text.
     * @param defaultUnit The unit of a bare number, or null if a unit is required.
     * @throws IllegalArgumentException The text is not a period.
     */
    public Period(String text, Unit defaultUnit) throws IllegalArgumentException
    {
        Matcher matcher = PATTERN.matcher(text != null ? text : "");

        if (!matcher.matches() || (matcher.group(1) == null && matcher.group(2) == null))
            throw new IllegalArgumentException(Localise.format("invalid period - %1$s", text));

        if (matcher.group(2) != null)
            this.unit = Unit.parse(matcher.group(2));
        else if (defaultUnit != null)
            this.unit = defaultUnit;
        else
            throw new IllegalArgumentException(Localise.format("period has no unit - %1$s", text));

        try
        {
            this.value = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) : 1;
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(Localise.format("period value too large - %1$s", text));
        }
    }

    /**
     * Returns the number of units.
     *
     * @return The period value
     */
    public int getValue()
    {
        return this.value;
    }

    /**
     * Returns the unit.
     *
     * @return The period unit
     */
    public Unit getUnit()
    {
        return this.unit;
    }

    /**
     * Returns the length in milliseconds. A length beyond the long range, such as
     * Integer.MAX_VALUE years, gives -1; PeriodConfig.validate relies on a non-positive result.
     *
     * @return The length in milliseconds, or -1
     */
    public long getMilliseconds()
    {
        try
        {
            return Math.multiplyExact((long) this.value, this.unit.milliseconds);
        }
        catch (ArithmeticException e)
        {
            return -1;
        }
    }

    /**
     * Returns the text form with the value, such as "1 minute".
     */
    @Override
    public String toString()
    {
        return this.toString(true);
    }

    /**
     * Returns the text form. Without alwaysIncludeValue a value of 1 is left out, as in "minute".
     *
     * @param alwaysIncludeValue True to write a value of 1.
     * @return The period text
     */
    public String toString(boolean alwaysIncludeValue)
    {
        if (this.value == 1)
            return alwaysIncludeValue ? "1 " + this.unit.label : this.unit.label;

        return this.value + " " + this.unit.label + "s";
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Period && ((Period) o).value == this.value && ((Period) o).unit == this.unit;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.value, this.unit);
    }

    /**
     * Returns a copy.
     *
     * @return The new period
     */
    public Period duplicate()
    {
        return new Period(this.value, this.unit);
    }

    /**
     * Returns the protobuf message.
     *
     * @return The period message
     */
    public ProtoCore.Period toProto()
    {
        return ProtoCore.Period.newBuilder().setValue(this.value).setUnit(this.unit.toProto()).build();
    }

    /**
     * Sets this period from a serialised protobuf message.
     *
     * @param proto The period message bytes.
     * @return This period
     * @throws InvalidProtocolBufferException The bytes are not a period message
     */
    public Period fromProto(byte[] proto) throws InvalidProtocolBufferException
    {
        ProtoCore.Period period = ProtoCore.Period.parseFrom(proto);

        this.value = period.getValue();
        this.unit = Unit.fromProto(period.getUnit());

        return this;
    }

    /**
     * Period units, in ascending length; PeriodConfig compares their ordinals.
     */
    public enum Unit
    {
        MILLISECOND("millisecond", 1L),
        SECOND("second", 1000L),
        MINUTE("minute", 60 * 1000L),
        HOUR("hour", 60 * 60 * 1000L),
        DAY("day", 24 * 60 * 60 * 1000L),
        YEAR("year", 365 * 24 * 60 * 60 * 1000L);

        /** The singular label. */
        private final String label;
        /** The length of one unit in milliseconds. */
        private final long milliseconds;

        Unit(String label, long milliseconds)
        {
            this.label = label;
            this.milliseconds = milliseconds;
        }

        /**
         * Returns the singular label, such as "minute".
         *
         * @return The unit label
         */
        public String getLabel()
        {
            return this.label;
        }

        /**
         * Returns the length of a number of units in whole seconds.
         *
         * @param value The number of units.
         * @return The length in seconds
         */
        public long getSeconds(int value)
        {
            return value * this.milliseconds / 1000L;
        }

        /**
         * Returns the protobuf enum value.
         *
         * @return The unit enum value
         */
        public ProtoCore.Period.Unit toProto()
        {
            return ProtoCore.Period.Unit.valueOf(this.name());
        }

        /**
         * Returns the unit for a protobuf enum value.
         *
         * @param unit The protobuf unit.
         * @return The unit
         */
        public static Unit fromProto(ProtoCore.Period.Unit unit)
        {
            return Unit.valueOf(unit.name());
        }

        /**
         * Returns the unit for a singular or plural label, ignoring case.
         */
        private static Unit parse(String text)
        {
            for (Unit unit : values())
                if (text.equalsIgnoreCase(unit.label) || text.equalsIgnoreCase(unit.label + "s"))
                    return unit;

            throw new IllegalArgumentException(Localise.format("invalid period unit - %1$s", text));
        }
    }
}
