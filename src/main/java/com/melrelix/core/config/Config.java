package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named configuration value with a default. A value is null until set, and the default is read
 * in its place. A startup config takes its value only at startup (environment or command line).
 */
public abstract class Config<T>
{
    protected static final Logger logger = LogUtils.getLogger(Config.class);

    /**
     * Where a value comes from.
     */
    public enum Type
    {
        /** The environment or the command line, at startup. */
        STARTUP,
        /** A configuration property, persisted or set while running. */
        CONFIG
    }

    private String name;
    private String description;
    private boolean secret;
    private boolean startup;
    private boolean hidden;
    /** The value set, or null for the default. */
    protected T value;
    /** The default value. */
    protected T defaultValue;

    public Config()
    {
    }

    public Config(String name, String description, T defaultValue, boolean secret, boolean startup, boolean hidden)
    {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.secret = secret;
        this.startup = startup;
        this.hidden = hidden;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public boolean isSecret()
    {
        return this.secret;
    }

    public boolean isStartup()
    {
        return this.startup;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    /**
     * Returns the value set, or else the default.
     */
    public T getValue()
    {
        return this.value != null ? this.value : this.defaultValue;
    }

    public boolean isDefault()
    {
        return this.value == null;
    }

    /**
     * Sets a value from a configuration property.
     *
     * @throws IllegalArgumentException The text is not a valid value.
     */
    public Config<T> set(String value) throws IllegalArgumentException
    {
        return this.set(value, Type.CONFIG);
    }

    /**
     * Parses and sets a value.
     *
     * @throws IllegalArgumentException The text is not a valid value.
     */
    public abstract Config<T> set(String value, Type type) throws IllegalArgumentException;

    /**
     * Sets a value after checking it, or clears it with null.
     *
     * @throws IllegalArgumentException The value is out of bounds, or a startup config is set
     *                                  other than at startup.
     */
    public void setValue(T value, Type type) throws IllegalArgumentException
    {
        if (this.startup && type != Type.STARTUP)
            throw new IllegalArgumentException("startup configuration");

        String message = value != null ? this.validate(value) : null;
        if (message != null)
            throw new IllegalArgumentException(message);

        this.value = value;
    }

    /**
     * Checks a value.
     *
     * @return Null when the value is valid, else the reason.
     */
    public abstract String validate(T value);

    /**
     * Returns a copy, made through the protobuf form, or null if that fails.
     */
    public Config<T> duplicate()
    {
        try
        {
            return this.getClass().getDeclaredConstructor().newInstance().fromProto(this.toProto().build().toByteArray());
        }
        catch (ReflectiveOperationException | InvalidProtocolBufferException e)
        {
            Localise.logError(logger, "Unexpected exception duplicating config - %1$s", e.getMessage());

            return null;
        }
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();

        json.put("name", this.name);
        if (this.description != null && !this.description.isEmpty())
            json.put("description", this.description);
        if (this.value != null)
            json.put("value", this.value.toString());
        if (this.secret)
            json.put("secret", true);
        if (this.startup)
            json.put("startup", true);
        if (this.hidden)
            json.put("hidden", true);

        return json;
    }

    public Config<T> fromJSON(JSONObject json) throws JSONException
    {
        this.name = json.getString("name");
        this.description = json.optString("description", "");
        this.secret = json.optBoolean("secret");
        this.startup = json.optBoolean("startup");
        this.hidden = json.optBoolean("hidden");
        try
        {
            this.value = null;
            if (json.has("value"))
                this.set(json.getString("value"), this.startup ? Type.STARTUP : Type.CONFIG);
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(e.getMessage());
        }

        return this;
    }

    public ProtoConfig.Config.Builder toProto()
    {
        ProtoConfig.Config.Builder builder = ProtoConfig.Config.newBuilder().setName(this.name);

        if (this.description != null && !this.description.isEmpty())
            builder.setDescription(this.description);
        if (this.secret)
            builder.setSecret(true);
        if (this.startup)
            builder.setStartup(true);
        if (this.hidden)
            builder.setHidden(true);

        return builder;
    }

    public Config<T> fromProto(byte[] proto) throws InvalidProtocolBufferException
    {
        ProtoConfig.Config config = ProtoConfig.Config.parseFrom(proto);

        this.name = config.getName();
        this.description = config.getDescription();
        this.secret = config.getSecret();
        this.startup = config.getStartup();
        this.hidden = config.getHidden();

        return this;
    }

    @Override
    public String toString()
    {
        Object value = this.getValue();

        return this.name + "=" + (this.secret && value != null ? "********" : value);
    }
}
