/*
 * Holds an Integer config value parsed from text and kept within inclusive bounds, with a default
 * that may be null. Integer.MIN_VALUE and Integer.MAX_VALUE as bounds mean unbounded. The JSON and
 * protobuf writers leave such bounds and a null default out, and the readers put the same values
 * back, so each field survives a round trip, including the copy made by duplicate.
 */
package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config value holding an Integer within bounds. The default may be null.
 */
public class IntegerConfig extends Config<Integer>
{
    /** The annotation's default value that stands for no default. */
    public static final int NO_DEFAULT = Integer.MIN_VALUE;

    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;

    public IntegerConfig()
    {
        super();
    }

    public IntegerConfig(String name, String description, Integer defaultValue, int minValue, int maxValue, boolean secret, boolean startup, boolean hidden)
    {
        super(name, description, defaultValue, secret, startup, hidden);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public IntegerConfig set(final String value, final Type type) throws IllegalArgumentException
    {
        try
        {
            // Text is trimmed before parsing, so " 42 " gives 42. Both "4.2" and "3000000000",
            // which overflows an int, throw NumberFormatException and become the not-an-integer
            // message.
            this.setValue(Integer.valueOf(value.trim()), type);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(Localise.format("%1$s is not an integer", value));
        }

        return this;
    }

    @Override
    public String validate(Integer value)
    {
        // Both bounds are inclusive: with minValue 1 and maxValue 10, the value 10 passes and 11
        // fails the maximum check. The unbounded defaults can never reject an int.
        if (value < this.minValue)
            return Localise.format("value must be >= %1$d", this.minValue);
        if (value > this.maxValue)
            return Localise.format("value must be <= %1$d", this.maxValue);

        return null;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = super.toJSON();

        if (this.defaultValue != null)
            json.put("default", this.defaultValue);
        if (this.minValue != Integer.MIN_VALUE)
            json.put("minValue", this.minValue);
        if (this.maxValue != Integer.MAX_VALUE)
            json.put("maxValue", this.maxValue);

        return json;
    }

    @Override
    public Config<Integer> fromJSON(final JSONObject json) throws JSONException
    {
        // Bounds and default are set before super.fromJSON, which stores any value through set, so
        // validate checks it against the bounds just read. A missing default becomes null.
        this.minValue = json.optInt("minValue", Integer.MIN_VALUE);
        this.maxValue = json.optInt("maxValue", Integer.MAX_VALUE);
        this.defaultValue = json.has("default") ? json.getInt("default") : null;
        super.fromJSON(json);

        return this;
    }

    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.ConfigInteger.Builder builder = ProtoConfig.ConfigInteger.newBuilder();

        if (this.value != null)
            builder.setValue(this.value);
        if (this.defaultValue != null)
            builder.setDefaultValue(this.defaultValue);
        if (this.minValue != Integer.MIN_VALUE)
            builder.setMinValue(this.minValue);
        if (this.maxValue != Integer.MAX_VALUE)
            builder.setMaxValue(this.maxValue);

        return super.toProto().setIntegerExt(builder);
    }

    @Override
    public IntegerConfig fromProto(final byte[] proto) throws InvalidProtocolBufferException
    {
        ProtoConfig.ConfigInteger protoConfig = ProtoConfig.Config.parseFrom(proto).getIntegerExt();

        super.fromProto(proto);
        this.value = protoConfig.hasValue() ? protoConfig.getValue() : null;
        // An absent default stays null instead of taking the protobuf zero, and absent bounds
        // return to the unbounded extremes.
        this.defaultValue = protoConfig.hasDefaultValue() ? protoConfig.getDefaultValue() : null;
        this.minValue = protoConfig.hasMinValue() ? protoConfig.getMinValue() : Integer.MIN_VALUE;
        this.maxValue = protoConfig.hasMaxValue() ? protoConfig.getMaxValue() : Integer.MAX_VALUE;

        return this;
    }

    /**
     * The integer config annotation. A defaultValue of NO_DEFAULT leaves the config without one.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Annotation
    {
        String description() default "";
        /**
         * Because Integer.MIN_VALUE stands for no default, an annotation cannot give that number
         * itself as a real default.
         */
        int defaultValue() default NO_DEFAULT;
        int minValue() default Integer.MIN_VALUE;
        int maxValue() default Integer.MAX_VALUE;
        boolean secret() default false;
        boolean startup() default false;
        boolean hidden() default false;
    }
}
