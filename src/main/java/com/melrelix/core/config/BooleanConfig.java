/*
 * Holds a Boolean config value that accepts only the words true or false, ignoring case, and
 * carries it through JSON and protobuf forms alongside the base class fields. Parsing goes through
 * set, which hands the parsed value to setValue for the startup check. Because validate accepts
 * every value, the word check in set is the only filter.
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
 * Config value holding a Boolean, set from "true" or "false".
 */
public class BooleanConfig extends Config<Boolean>
{
    public BooleanConfig()
    {
        super();
    }

    public BooleanConfig(String name, String description, boolean defaultValue, boolean secret, boolean startup, boolean hidden)
    {
        super(name, description, defaultValue, secret, startup, hidden);
    }

    @Override
    public BooleanConfig set(final String value, final Type type) throws IllegalArgumentException
    {
        // Anything other than those two words, such as "yes", "1" or null, is rejected here,
        // because Boolean.valueOf would quietly turn it into false.
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
            throw new IllegalArgumentException(Localise.format("%1$s is not true or false", value));

        this.setValue(Boolean.valueOf(value), type);

        return this;
    }

    @Override
    public String validate(Boolean value)
    {
        return null;
    }

    @Override
    public JSONObject toJSON()
    {
        // The default is always written, even when false, so a reader sees it explicitly.
        return super.toJSON().put("default", this.defaultValue);
    }

    @Override
    public Config<Boolean> fromJSON(final JSONObject json) throws JSONException
    {
        super.fromJSON(json);
        // A missing "default" key reads as false.
        this.defaultValue = json.optBoolean("default");

        return this;
    }

    @Override
    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.ConfigBoolean.Builder builder = ProtoConfig.ConfigBoolean.newBuilder().setDefaultValue(this.defaultValue);

        if (this.value != null)
            builder.setValue(this.value);

        return super.toProto().setBooleanExt(builder);
    }

    @Override
    public BooleanConfig fromProto(final byte[] proto) throws InvalidProtocolBufferException
    {
        // The boolean extension comes from its own parse of the bytes, and the base class then
        // parses the same bytes again for the shared fields.
        ProtoConfig.ConfigBoolean protoConfig = ProtoConfig.Config.parseFrom(proto).getBooleanExt();

        super.fromProto(proto);
        this.value = protoConfig.hasValue() ? protoConfig.getValue() : null;
        this.defaultValue = protoConfig.getDefaultValue();

        return this;
    }

    /**
     * The boolean config annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Annotation
    {
        String description() default "";
        boolean defaultValue() default false;
        boolean secret() default false;
        boolean startup() default false;
        boolean hidden() default false;
    }
}
