/*
 * Holds a String config value that is stored as given, without trimming, and checked against an
 * optional regular expression that must match the whole text. An empty regex and an empty default
 * both mean none, and the JSON and protobuf writers leave them out. The readers restore them as
 * empty strings, so after reading, the default is an empty string rather than null.
 */
package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config value holding a String, which must match the regex when one is given.
 */
public class StringConfig extends Config<String>
{
    private String regex = "";

    public StringConfig()
    {
        super();
    }

    /**
     * Creates a config for a property that no class declares, holding its value.
     */
    public StringConfig(String name, String value)
    {
        super(name, "", "", false, false, false);
        // The value is assigned directly, skipping setValue, so neither the startup rule nor the
        // regex is checked. Neither applies here, since the regex is empty and the config is not a
        // startup one.
        this.value = value;
    }

    public StringConfig(String name, String description, String defaultValue, String regex, boolean secret, boolean startup, boolean hidden)
    {
        super(name, description, defaultValue, secret, startup, hidden);
        this.regex = regex;
    }

    @Override
    public StringConfig set(final String value, final Type type) throws IllegalArgumentException
    {
        // A null text clears the value, since setValue validates only non-null values.
        this.setValue(value, type);

        return this;
    }

    @Override
    public String validate(String value)
    {
        // Pattern.matches needs the whole text to match: with regex [a-z]+, "abc" passes and
        // "abc1" fails.
        if (!this.regex.isEmpty() && !Pattern.matches(this.regex, value))
            return Localise.format("value must match %1$s", this.regex);

        return null;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = super.toJSON();

        if (!this.defaultValue.isEmpty())
            json.put("default", this.defaultValue);
        if (!this.regex.isEmpty())
            json.put("regex", this.regex);

        return json;
    }

    @Override
    public Config<String> fromJSON(final JSONObject json) throws JSONException
    {
        // Regex and default are set before super.fromJSON, because that call stores any value
        // through set, and validate must see the regex just read.
        this.regex = json.optString("regex", "");
        this.defaultValue = json.optString("default", "");
        super.fromJSON(json);

        return this;
    }

    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.ConfigString.Builder builder = ProtoConfig.ConfigString.newBuilder();

        if (this.value != null)
            builder.setValue(this.value);
        if (!this.defaultValue.isEmpty())
            builder.setDefaultValue(this.defaultValue);
        if (!this.regex.isEmpty())
            builder.setRegex(this.regex);

        return super.toProto().setStringExt(builder);
    }

    @Override
    public StringConfig fromProto(final byte[] proto) throws InvalidProtocolBufferException
    {
        ProtoConfig.ConfigString protoConfig = ProtoConfig.Config.parseFrom(proto).getStringExt();

        super.fromProto(proto);
        this.value = protoConfig.hasValue() ? protoConfig.getValue() : null;
        this.defaultValue = protoConfig.getDefaultValue();
        this.regex = protoConfig.getRegex();

        return this;
    }

    /**
     * The string config annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Annotation
    {
        String description() default "";
        String defaultValue() default "";
        String regex() default "";
        boolean secret() default false;
        boolean startup() default false;
        boolean hidden() default false;
    }
}
