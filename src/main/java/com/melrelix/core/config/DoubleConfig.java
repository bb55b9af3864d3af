/*
 * Holds a Double config value parsed from text and kept within an inclusive minimum and maximum,
 * with a default that may be null, so getValue can return null when nothing is set. Bounds of
 * -Double.MAX_VALUE and Double.MAX_VALUE mean unbounded. The JSON and protobuf writers leave out a
 * bound at that value and a null default, and the readers restore them, so each field survives a
 * round trip.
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
 * Config value holding a Double within bounds. The default may be null.
 */
public class DoubleConfig extends Config<Double>
{
    /** The annotation's default value that stands for no default. */
    public static final double NO_DEFAULT = Double.NaN;

    /**
     * The bounds start at the widest finite range, which validate treats as no limit.
     */
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = Double.MAX_VALUE;

    public DoubleConfig()
    {
        super();
    }

    public DoubleConfig(String name, String description, Double defaultValue, double minValue, double maxValue, boolean secret, boolean startup, boolean hidden)
    {
        super(name, description, defaultValue, secret, startup, hidden);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public DoubleConfig set(final String value, final Type type) throws IllegalArgumentException
    {
        try
        {
            // Surrounding spaces are trimmed, so " 2.5 " parses as 2.5. An overflowing text such
            // as "1e400" parses to Infinity and is then refused by validate as above the maximum.
            this.setValue(Double.valueOf(value.trim()), type);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(Localise.format("%1$s is not a number", value));
        }

        return this;
    }

    @Override
    public String validate(Double value)
    {
        // Both bounds are inclusive: with minValue 0 and maxValue 1, the value 1.0 passes while
        // 1.5 fails the maximum check.
        if (value < this.minValue)
            return Localise.format("value must be >= %1$s", this.minValue);
        if (value > this.maxValue)
            return Localise.format("value must be <= %1$s", this.maxValue);

        return null;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = super.toJSON();

        if (this.defaultValue != null)
            json.put("default", this.defaultValue);
        if (this.minValue != -Double.MAX_VALUE)
            json.put("minValue", this.minValue);
        if (this.maxValue != Double.MAX_VALUE)
            json.put("maxValue", this.maxValue);

        return json;
    }

    @Override
    public Config<Double> fromJSON(final JSONObject json) throws JSONException
    {
        // Bounds and default are read before super.fromJSON, because that call stores any value
        // through set, and validate needs the new bounds in place.
        this.minValue = json.optDouble("minValue", -Double.MAX_VALUE);
        this.maxValue = json.optDouble("maxValue", Double.MAX_VALUE);
        this.defaultValue = json.has("default") ? json.getDouble("default") : null;
        super.fromJSON(json);

        return this;
    }

    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.ConfigDouble.Builder builder = ProtoConfig.ConfigDouble.newBuilder();

        if (this.value != null)
            builder.setValue(this.value);
        if (this.defaultValue != null)
            builder.setDefaultValue(this.defaultValue);
        if (this.minValue != -Double.MAX_VALUE)
            builder.setMinValue(this.minValue);
        if (this.maxValue != Double.MAX_VALUE)
            builder.setMaxValue(this.maxValue);

        return super.toProto().setDoubleExt(builder);
    }

    @Override
    public DoubleConfig fromProto(final byte[] proto) throws InvalidProtocolBufferException
    {
        ProtoConfig.ConfigDouble protoConfig = ProtoConfig.Config.parseFrom(proto).getDoubleExt();

        super.fromProto(proto);
        this.value = protoConfig.hasValue() ? protoConfig.getValue() : null;
        // A missing default stays null rather than taking the protobuf zero, so a config without a
        // default keeps none after the copy made by duplicate.
        this.defaultValue = protoConfig.hasDefaultValue() ? protoConfig.getDefaultValue() : null;
        this.minValue = protoConfig.hasMinValue() ? protoConfig.getMinValue() : -Double.MAX_VALUE;
        this.maxValue = protoConfig.hasMaxValue() ? protoConfig.getMaxValue() : Double.MAX_VALUE;

        return this;
    }

    /**
     * The double config annotation. A defaultValue of NO_DEFAULT leaves the config without one.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Annotation
    {
        String description() default "";
        /**
         * NaN marks no default because no real default can equal it. Comparing it with == never
         * matches, so it has to be tested with Double.isNaN.
         */
        double defaultValue() default NO_DEFAULT;
        double minValue() default -Double.MAX_VALUE;
        double maxValue() default Double.MAX_VALUE;
        boolean secret() default false;
        boolean startup() default false;
        boolean hidden() default false;
    }
}
