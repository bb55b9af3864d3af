/*
 * Holds a named role with a description, a string-to-string property map kept in insertion order,
 * and a read-only flag, and converts it to and from JSON and protobuf. Two shared roles, ADMIN and
 * EVERYONE, are built at class load from configuration values. Identity is the name alone: equals,
 * hashCode and compareTo ignore description, properties and the read-only flag.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class Role implements Cloneable, Comparable<Role>, Message<Role>, JSON<Role> {

    private static final String MESSAGE_TAG = "role";

    public static final String JSON_NAME = "name";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_PROPERTIES = "properties";

    public static final String PROPERTY_ROLE_TYPE = "roleType";

    public static final String ROLE_TYPE = "MelreLix";

    public static final String ADMIN_NAME = (String) Configs.get("melrelix.admin.role.name");
    /**
     * Static fields and blocks run in textual order, so ADMIN_NAME is read before ADMIN is built,
     * and the flag is set right after.
     */
    public static final Role ADMIN = new Role(ADMIN_NAME, (String) Configs.get("melrelix.admin.role.description"));

    static {
        ADMIN.setReadOnly(false);
    }

    public static final String EVERYONE_NAME = (String) Configs.get("melrelix.everyone.role.name");
    public static final Role EVERYONE = new Role(EVERYONE_NAME, (String) Configs.get("melrelix.everyone.role.description"));

    static {
        EVERYONE.setReadOnly(true);
    }

    private String name;
    private String description = "";
    /**
     * LinkedHashMap keeps insertion order, which toProto follows when it writes the entries.
     */
    private Map<String, String> properties = new LinkedHashMap<>();
    private boolean readOnly = false;

    public Role() {
    }

    public Role(String name) {
        this(name, "");
    }

    public Role(String name, String description) {
        // Rejects a null or empty name with IllegalArgumentException.
        if (StringUtils.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("empty/null user name");
        }

        this.name = name;
        setDescription(description);
    }

    /**
     * Copies the entries into this role's own map, so later changes to either role's properties do
     * not affect the other.
     */
    public Role(Role role) {
        this.name = role.name;
        this.description = role.description;
        this.properties.putAll(role.properties);
        this.readOnly = role.readOnly;
    }

    /**
     * Falls back to ROLE_TYPE when the roleType property is absent.
     */
    public String getRoleType() {
        String type = properties.get(PROPERTY_ROLE_TYPE);
        return (type != null) ? type : ROLE_TYPE;
    }

    @Override
    public Role clone() {
        return new Role(this);
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        // A null description becomes an empty string.
        this.description = (description != null) ? StringUtils.stripDuplicateSpaces(description) : "";
    }

    public String getDescription() {
        return description;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Map<String, String> getProperties() {
        // A read-only view; changes go through setProperty.
        return Collections.unmodifiableMap(properties);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public Set<String> getPropertyNames() {
        // Returns the key set of the live map, so removing a name from it removes that property.
        return properties.keySet();
    }

    public Role setProperty(String name, Object value) {
        // Stores the value's toString form, or an empty string for null.
        properties.put(name, (value != null) ? value.toString() : "");
        return this;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    @Override
    public String toString() {
        return name + " " + description;
    }

    /**
     * Description and properties are left out when empty, and readOnly is not written.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(JSON_NAME, name);
        if (!StringUtils.isNullOrEmpty(description)) {
            json.put(JSON_DESCRIPTION, description);
        }
        if (!properties.isEmpty()) {
            json.put(JSON_PROPERTIES, new JSONObject(properties));
        }

        return json;
    }

    /**
     * Replaces name, description and properties, while readOnly keeps its current value. A missing
     * description becomes an empty string.
     */
    @Override
    public Role fromJSON(JSONObject json) {
        name = json.getString(JSON_NAME);
        description = json.optString(JSON_DESCRIPTION);

        properties.clear();
        if (json.has(JSON_PROPERTIES)) {
            JSONObject p = json.getJSONObject(JSON_PROPERTIES);
            // getNames returns null for an empty object
            String[] keys = JSONObject.getNames(p);
            if (keys != null) {
                for (String key : keys) {
                    properties.put(key, p.getString(key));
                }
            }
        }

        return this;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    /**
     * Each entry becomes a protobuf Property with only a name and a value, in insertion order.
     * readOnly is set only when true.
     */
    @Override
    public ProtoRole.Role.Builder toProto() {
        ProtoRole.Role.Builder builder = ProtoRole.Role.newBuilder();
        builder.setName(this.name);
        if (this.description != null && !this.description.isEmpty()) {
            builder.setDescription(this.description);
        }
        for (String name : properties.keySet()) {
            builder.addProperties(ProtoProperty.Property.newBuilder().setName(name).setValue(properties.get(name)));
        }
        if (readOnly) {
            builder.setReadOnly(true);
        }
        return builder;
    }

    /**
     * Replaces every field, and clears the properties first so no old entries remain.
     */
    @Override
    public Role fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoRole.Role role = ProtoRole.Role.parseFrom(data);

        this.name = role.getName();
        this.description = role.hasDescription() ? role.getDescription() : "";
        this.properties.clear();
        for (ProtoProperty.Property property : role.getPropertiesList()) {
            this.properties.put(property.getName(), property.getValue());
        }
        this.readOnly = role.getReadOnly();
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Role)) {
            return false;
        }
        return compareTo((Role) obj) == 0;
    }

    @Override
    public int hashCode() {
        // By name only, as equals.
        return Objects.hashCode(name);
    }

    /**
     * Plain string order of the names.
     */
    @Override
    public int compareTo(Role that) {
        return this.name.compareTo(that.name);
    }

}
