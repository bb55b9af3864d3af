package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config value holding a Period, with bounds given as a value and a unit. Fields equal to the
 * DEFAULT_ constants are left out of JSON and proto, and the readers fill those defaults back in.
 */
public class PeriodConfig extends Config<Period>
{
    /** The default value */
    public static final Period DEFAULT_VALUE = new Period("1 minute");
    /** The default minimum value */
    public static final int DEFAULT_MIN_VALUE = 1;
    /** The default maximum value */
    public static final int DEFAULT_MAX_VALUE = Integer.MAX_VALUE;
    /** The default minimum unit */
    public static final Period.Unit DEFAULT_MIN_UNIT = Period.Unit.SECOND;
    /** The default maximum unit */
    public static final Period.Unit DEFAULT_MAX_UNIT = Period.Unit.YEAR;
    /** The json minimum value tag. */
    public static final String JSON_MIN_VALUE = "minValue";
    /** The json maximum value tag. */
    public static final String JSON_MAX_VALUE = "maxValue";

    /** The minimum period value. */
    private int minValue;
    /** The maximum period value. */
    private int maxValue;
    /** The minimum period unit. */
    private Period.Unit minUnit;
    /** The maximum period unit. */
    private Period.Unit maxUnit;

    /**
     * Creates a new period config.
     */
    public PeriodConfig()
    {
        super();
    }
    
    /**
     * Creates a new period config.
     *
     * @param name        The config name.
     * @param description A description of the config purpose.
     * @param defaultValue   The default value.
     * @param minValue The minimum period.
     * @param maxValue The maximum period.
     * @param minUnit The minimum period units.
     * @param maxUnit The maximum period units.
     * @param secret      True if property contains a secret. ie. password
     * @param startup     True if config is used for startup only.
     * @param hidden      True if config is to be hidden.
     */
    public PeriodConfig(String name, String description, Period defaultValue, int minValue, int maxValue, Period.Unit minUnit, Period.Unit maxUnit, boolean secret, boolean startup, boolean hidden)
    {
        // A null default falls back to DEFAULT_VALUE, so defaultValue is never null after this
        // constructor; toJSON and toProto call equals on it.
        super(name, description, defaultValue != null? defaultValue : DEFAULT_VALUE, secret, startup, hidden);
        
        this.minValue = minValue;
        this.maxValue = maxValue;
        
        // Units are ordered so minUnit never ranks above maxUnit. Reversed units are swapped, so
        // (YEAR, SECOND) is stored as (SECOND, YEAR). minValue and maxValue are stored as given
        // and never swapped.
        if (minUnit.ordinal() < maxUnit.ordinal())
        {
            this.minUnit = minUnit;
            this.maxUnit = maxUnit;
        }
        else
        {
            this.minUnit = maxUnit;
            this.maxUnit = minUnit;
        }
    }
    
    /**
     * Returns the minimum period value
     *
     * @return The period value
     */
    public int getMinValue()
    {
        return this.minValue;
    }
    
    /**
     * Returns the maximum period value
     *
     * @return The period value
     */
    public int getMaxValue()
    {
        return this.maxValue;
    }

    /**
     * Returns the minimum period unit
     *
     * @return The period unit
     */
    public Period.Unit getMinUnit()
    {
        return this.minUnit;
    }
    
    /**
     * Returns the maximum period unit
     *
     * @return The period unit
     */
    public Period.Unit getMaxUnit()
    {
        return this.maxUnit;
    }
 
    /**
     * {@inheritDoc}
     */
    @Override
    public PeriodConfig set(final String value, final Type type) throws IllegalArgumentException
    {
        // Text that Period cannot parse surfaces as IllegalArgumentException, the same exception
        // parseJSONPeriod expects from the constructor.
        this.setValue(new Period(value), type);
        
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validate(Period value) 
    {
        // The bounds are rebuilt on each call from the value and unit fields, so any change to
        // those fields applies to the next validation.
        Period.Unit valueUnit = value.getUnit();
        Period minPeriod = new Period(minValue, minUnit);
        Period maxPeriod = new Period(maxValue, maxUnit);
        long milliseconds = value.getMilliseconds();
	    
        // A value is too small if its unit ranks below the minimum unit, whatever its length, or
        // if it is shorter than the minimum in milliseconds.
        if (valueUnit.ordinal() < minPeriod.getUnit().ordinal() || milliseconds < minPeriod.getMilliseconds())
        {
            // The upper bound is named in the message only when it differs from the defaults.
            return maxValue != DEFAULT_MAX_VALUE || maxUnit != DEFAULT_MAX_UNIT
                 ? Localise.format("period must be >= %1$s and <= %2$s", minPeriod.toString(), maxPeriod.toString())
                 : Localise.format("period must be >= %1$s", minPeriod.toString());
        }
        else if (valueUnit.ordinal() > maxPeriod.getUnit().ordinal() || (milliseconds > maxPeriod.getMilliseconds() && maxPeriod.getMilliseconds() > 0))
        {
            System.out.println(maxPeriod.getMilliseconds());
            // Reached when the unit ranks above the maximum unit, or the value is longer than the
            // maximum. The length test applies only while the maximum has a positive millisecond
            // length. The lower bound is named only when it differs from the defaults.
            return  minValue != DEFAULT_MIN_VALUE || minUnit != DEFAULT_MIN_UNIT
                 ? Localise.format("period unit must be >= %1$s and <= %2$s", minPeriod.toString(), maxPeriod.toString())
                 : Localise.format("period unit must be <= %1$s", maxPeriod.toString());
        }
            
        // Null means the value is within bounds.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject toJSON()
    {
        JSONObject json = super.toJSON();
        
        // Only non-default fields are written. fromJSON restores the defaults for absent keys, so
        // a round trip gives back the same settings.
        if (!this.defaultValue.equals(DEFAULT_VALUE))
            json.put("default", this.defaultValue.toString());
        if (this.minValue != DEFAULT_MIN_VALUE || this.minUnit != DEFAULT_MIN_UNIT)
            json.put(JSON_MIN_VALUE, new Period(this.minValue, this.minUnit).toString());
        if (this.maxValue != DEFAULT_MAX_VALUE || this.maxUnit != DEFAULT_MAX_UNIT)
            json.put(JSON_MAX_VALUE, new Period(this.maxValue, this.maxUnit).toString());

        return json;
   }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Config<Period> fromJSON(final JSONObject json) throws JSONException
    {
        Period period;
        
        // Absent keys reset to defaults rather than keeping earlier state, so a reused object does
        // not carry over old bounds.
        super.fromJSON(json);
        
        this.defaultValue = json.has("default") ? this.parseJSONPeriod("default", json.getString("default")) : DEFAULT_VALUE;
        
        if (json.has(JSON_MIN_VALUE))
        {
            period = this.parseJSONPeriod(JSON_MIN_VALUE, json.getString(JSON_MIN_VALUE));
            this.minValue = period.getValue();
            this.minUnit = period.getUnit();
        }
        else
        {
            this.minValue = DEFAULT_MIN_VALUE;
            this.minUnit = DEFAULT_MIN_UNIT;
        }
        if (json.has(JSON_MAX_VALUE))
        {
            period = this.parseJSONPeriod(JSON_MAX_VALUE, json.getString(JSON_MAX_VALUE));
            this.maxValue = period.getValue();
            this.maxUnit = period.getUnit();
        }
        else
        {
            this.maxValue = DEFAULT_MAX_VALUE;
            this.maxUnit = DEFAULT_MAX_UNIT;
        }

        return this;
    }
    
    /**
     * Parses the json string for a period config
     *
     * @param key The config key value.
     * @param text The period text read from the JSON.
     * @return The new Period config.
     * @throws JSONException The JSON string is invalid
     */
    private Period parseJSONPeriod(final String key, final String text) throws JSONException
    {
        try
        {
            return new Period(text);
        }
        catch (IllegalArgumentException e)
        {
            // Rethrown as JSONException so callers of fromJSON see one exception type. The message
            // carries the key and the offending text.
            throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", key, text, e.getMessage()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.Config.Builder protoBuilder = super.toProto();
        ProtoConfig.ConfigPeriod.Builder builder = ProtoConfig.ConfigPeriod.newBuilder();
        
        // A null value is left out; fromProto maps a missing value back to null.
        if (this.value != null)
            builder.setValue(this.value.toProto());
        if (!this.defaultValue.equals(DEFAULT_VALUE))
            builder.setDefaultValue(this.defaultValue.toProto());
        // Unlike JSON, each bound and unit is a separate proto field, sent only when not default.
        // fromProto fills in the same constants, so both must stay in step.
        if (this.minValue != DEFAULT_MIN_VALUE)
            builder.setMinValue(this.minValue);
        if (this.maxValue != DEFAULT_MAX_VALUE)
            builder.setMaxValue(this.maxValue);
        if (this.minUnit != DEFAULT_MIN_UNIT)
            builder.setMinUnit(this.minUnit.toProto());
        if (this.maxUnit != DEFAULT_MAX_UNIT)
            builder.setMaxUnit(this.maxUnit.toProto());
        
        protoBuilder.setPeriodExt(builder);

        return protoBuilder;
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    public PeriodConfig fromProto(final byte[] proto) throws InvalidProtocolBufferException 
    {
        // The period extension and the base fields are parsed from the same bytes.
        ProtoConfig.ConfigPeriod protoConfig = ProtoConfig.Config.parseFrom(proto).getPeriodExt();
        
        super.fromProto(proto);
        
        this.value = protoConfig.hasValue() ? new Period().fromProto(protoConfig.getValue().toByteArray()) : null;
        this.defaultValue = protoConfig.hasDefaultValue() ? new Period().fromProto(protoConfig.getDefaultValue().toByteArray()) : DEFAULT_VALUE;
        this.minValue = protoConfig.hasMinValue() ? protoConfig.getMinValue() : DEFAULT_MIN_VALUE;
        this.maxValue = protoConfig.hasMaxValue() ? protoConfig.getMaxValue() : DEFAULT_MAX_VALUE;
        this.minUnit = protoConfig.hasMinUnit() ? Period.Unit.fromProto(protoConfig.getMinUnit()) : DEFAULT_MIN_UNIT;
        this.maxUnit = protoConfig.hasMaxUnit() ? Period.Unit.fromProto(protoConfig.getMaxUnit()) : DEFAULT_MAX_UNIT;
        
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public PeriodConfig duplicate()
    {
        try
        {
            // Copies by a proto round trip. Returns null if the bytes cannot be parsed back, so
            // callers must allow for null.
            return new PeriodConfig().fromProto(this.toProto().build().toByteArray());
        }
        catch (InvalidProtocolBufferException e)
        {
            Localise.logError(logger, "Unexpected exception duplicating config - %1$s", e.getMessage());
            
            return null;
        }
    }
 
    /**
     * The period config annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Annotation
    {
        String description() default "";
        /**
         * These defaults mirror DEFAULT_VALUE and the other DEFAULT_ constants; change them
         * together.
         */
        String defaultValue() default "1 minute";
        int minValue() default DEFAULT_MIN_VALUE;
        int maxValue() default DEFAULT_MAX_VALUE;
        Period.Unit minUnit() default Period.Unit.SECOND;
        Period.Unit maxUnit() default Period.Unit.YEAR;
        boolean secret() default false;
        boolean startup() default false;
        boolean hidden() default false;
    }
}
