/*
 * Represents a named, typed, optionally secret string setting that can belong to a group, and
 * converts it to and from JSON, protobuf and text. The nested Type enum gives each kind a tag, a
 * label and a name pattern, and maps each kind to the protobuf type. getSchema resolves a Schema
 * on first use from the name and type, through a static map that all instances share; setName and
 * setType drop the cached schema so the next call resolves it again. validate checks the name,
 * then the schema, scope and value, and normalises the value in place when every check passes.
 * Equality, hashing and natural ordering use name, value, secret and type but not group;
 * FullComparator orders by group first.
 */
package com.melrelix.core;

import com.melrelix.core.property.Schema;
import com.melrelix.core.property.schemas.CpuResource;
import com.melrelix.core.property.schemas.CpusResource;
import com.melrelix.core.property.schemas.Default;
import com.melrelix.core.property.schemas.EchoRun;
import com.melrelix.core.property.schemas.EchoRunMax;
import com.melrelix.core.property.schemas.EchoRunMin;
import com.melrelix.core.property.schemas.EchoSuccess;
import com.melrelix.core.property.schemas.JobConfirm;
import com.melrelix.core.property.schemas.JobMode;
import com.melrelix.core.property.schemas.MemoryResource;
import com.melrelix.core.property.schemas.NamespaceResource;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Property implements Comparable<Property>, Message<Property>, PersistMessage<Property>, JSON<Property> {

    static final Logger logger = LogUtils.getLogger(Property.class);

    /**
     * isNameValid passes only when the whole name matches the pattern. SYSTEM names begin with a
     * colon, which is how getDefaultType tells them apart.
     */
    public enum Type {
        /**
         * Allows dot-separated segments. "a.b_c" matches, but "a..b" and a trailing dot fail,
         * because each dot must be followed by at least one name character.
         */
        VARIABLE("V", "variable", Localise.format("Job variable"), Pattern.compile("[a-zA-Z_](\\.?[a-zA-Z0-9_-]+)*")),
        ENVIRONMENT("E", "environment", Localise.format("Environment variable"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*")),
        PARAMETER("P", "parameter", Localise.format("Parameter"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),
        HEADER("H", "header", Localise.format("Header property"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),
        RESOURCE("R", "resource", Localise.format("Container resource"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),
        SYSTEM("S", "system", Localise.format("System property"), Pattern.compile(":[a-zA-Z][a-zA-Z0-9-]*")),
        TEMPLATE("T", "template", Localise.format("Template value"), Pattern.compile("[a-zA-Z][a-zA-Z0-9-]*")),
        /**
         * UNSET accepts any non-empty name.
         */
        UNSET("U", "unset", Localise.format("Unset property"), Pattern.compile(".+")),
        DEFAULT("D", "default", Localise.format("Default property"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*"));

        private String tag;
        private String label;
        private String description;
        private Pattern namePattern;

        /**
         * fromProto and toProto look up through this map in opposite directions.
         */
        private static final EnumMap<Type, ProtoProperty.Property.Type> typeMap = new EnumMap<>(Type.class, ProtoProperty.Property.Type.class);

        Type(String tag, String label, String description, Pattern namePattern) {
            this.tag = tag;
            this.label = label;
            this.description = description;
            this.namePattern = namePattern;
        }

        public String getTag() {
            return tag;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Matching ignores case and accepts short forms for most types, but system and default
         * have only their full labels. Null, empty or unknown text yields null. toJSON writes the
         * constant name, such as "VARIABLE", which this switch accepts once lowercased.
         */
        public static Type getType(String type) {
            if (!StringUtils.isNullOrEmpty(type)) {
                switch (type.toLowerCase()) {
                    case "v":
                    case "var":
                    case "variable":
                        return VARIABLE;
                    case "e":
                    case "env":
                    case "environment":
                        return ENVIRONMENT;
                    case "p":
                    case "param":
                    case "parameter":
                        return PARAMETER;
                    case "h":
                    case "head":
                    case "header":
                        return HEADER;
                    case "r":
                    case "resource":
                        return RESOURCE;
                    case "system":
                        return SYSTEM;
                    case "t":
                    case "template":
                        return TEMPLATE;
                    case "u":
                    case "unset":
                        return UNSET;
                    case "default":
                        return DEFAULT;
                }
            }
            return null;
        }

        public static Type fromProto(ProtoProperty.Property.Type type) {
            return typeMap.getA(type);
        }

        public ProtoProperty.Property.Type toProto() {
            return typeMap.getB(this);
        }

        public boolean isNameValid(String name) {
            return namePattern.matcher(name).matches();
        }

        /**
         * For example, ":cpu" matches the SYSTEM pattern and gives SYSTEM, while "cpu" gives
         * DEFAULT.
         */
        public static Type getDefaultType(String name) {
            return SYSTEM.isNameValid(name) ? SYSTEM : DEFAULT;
        }
    }

    /**
     * Keyed by each schema's key. getSchema also adds entries for keys it resolves, including
     * those that fall back to the default schema, so a repeat lookup stops at the first map hit.
     */
    private static Map<String, Schema> schemas = new HashMap<>();
    /**
     * Cached result of getSchema; null means it has not been resolved yet.
     */
    private Schema schema = null;
    /**
     * Used when neither the property's own key nor its name key is registered.
     */
    public static Schema DEFAULT_SCHEMA;

    static {
        Schema schema = new JobConfirm();
        schemas.put(schema.getKey(), schema);
        schema = new JobMode();
        schemas.put(schema.getKey(), schema);
        schema = new CpuResource();
        schemas.put(schema.getKey(), schema);
        schema = new CpusResource();
        schemas.put(schema.getKey(), schema);
        schema = new EchoRun();
        schemas.put(schema.getKey(), schema);
        schema = new EchoRunMin();
        schemas.put(schema.getKey(), schema);
        schema = new EchoRunMax();
        schemas.put(schema.getKey(), schema);
        schema = new EchoSuccess();
        schemas.put(schema.getKey(), schema);
        schema = new NamespaceResource();
        schemas.put(schema.getKey(), schema);
        schema = new MemoryResource();
        schemas.put(schema.getKey(), schema);
        DEFAULT_SCHEMA = new Default();
    }

    private boolean secret;
    private Type type;
    private String name;
    private String value;
    private Name group;

    static public final String MESSAGE_TAG = "property";
    /**
     * Hash of a fixed class-name string. PropertyDefaults.Property overrides getMessageType with a
     * value derived from its own class name instead.
     */
    static public final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.Property".hashCode();

    /**
     * Shown in place of a secret value when secrets are not requested.
     */
    static public final String HIDDEN = "********";

    static public final String JSON_SECRET = "secret";
    static public final String JSON_TYPE = "type";
    static public final String JSON_NAME = "name";
    static public final String JSON_VALUE = "value";
    static public final String JSON_GROUP = "group";
    static public final String JSON_HIDDEN = "********";

    public Property() {
        name = "";
        value = "";
        secret = false;
        type = Type.DEFAULT;
        group = null;
    }

    /**
     * Also copies the cached schema, which still fits because the name and type are copied with
     * it.
     */
    public Property(Property that) {
        this.name = that.name;
        this.value = that.value;
        this.secret = that.secret;
        this.type = that.type;
        this.group = that.group;
        this.schema = that.schema;
    }

    /**
     * The type is chosen from the name through getDefaultType, and the property is not secret.
     */
    public Property(String name, String value) {
        this(name, value, Type.getDefaultType(name), false);
    }

    /**
     * Name and value go through their setters, so a null becomes an empty string; the type is
     * stored as given.
     */
    public Property(String name, String value, Type type, boolean secret) {
        setName(name);
        setValue(value);
        this.type = type;
        this.secret = secret;
    }

    /**
     * Parses the name under the group, or under Name.ROOT when there is no group.
     */
    public Name getPersistName() {
        return Name.parse((group != null) ? group : Name.ROOT, name);
    }

    public String getName() {
        return name;
    }

    /**
     * The schema depends on the name, so the cached one is dropped.
     */
    public Property setName(String name) {
        this.name = (name != null) ? name : "";
        schema = null;
        return this;
    }

    public boolean isNameValid() {
        return type.isNameValid(name);
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns HIDDEN only for a secret property when showSecrets is false.
     */
    public String getValue(boolean showSecrets) {
        return (secret && !showSecrets) ? HIDDEN : value;
    }

    public Property setValue(String value) {
        this.value = (value != null) ? value : "";
        return this;
    }

    public boolean isSecret() {
        return secret;
    }

    public Property setSecret(boolean secret) {
        this.secret = secret;
        return this;
    }

    public Type getType() {
        return type;
    }

    /**
     * Resolves DEFAULT to the caller's default type; any other type is returned unchanged.
     */
    public Type getType(Type defaultType) {
        return (type != Type.DEFAULT) ? type : defaultType;
    }

    /**
     * The schema depends on the type, so the cached one is dropped.
     */
    public Property setType(Type type) {
        this.type = type;
        schema = null;
        return this;
    }

    public Name getGroup() {
        return group;
    }

    public Property setGroup(Name group) {
        this.group = group;
        return this;
    }

    public boolean canUnset() {
        return getSchema().canUnset();
    }

    /**
     * Looks up the key built from this property first, then the key built from the name alone,
     * then falls back to DEFAULT_SCHEMA. When the first lookup misses, the result is stored under
     * that first key in the shared map, so other properties with the same key find it directly.
     */
    public Schema getSchema() {
        if (this.schema == null) {
            String key = Schema.getKey(this);
            this.schema = schemas.get(key);
            if (this.schema == null) {
                this.schema = schemas.get(Schema.getKey(this.name));
                if (this.schema == null) {
                    this.schema = DEFAULT_SCHEMA;
                }
                schemas.put(key, this.schema);
            }
        }
        return this.schema;
    }

    /**
     * Checks run in order and the first failure is returned: the name pattern, then a known system
     * or resource schema, then scope, then the value. An invalid name fills nameError; a bad value
     * fills only valueError.
     */
    public Validation validate(Schema.Scope scope) {
        if (!isNameValid()) {
            return new Validation(Localise.format("Invalid name"));
        }
        Schema schema = getSchema();
        // A property typed SYSTEM or RESOURCE must resolve to a schema of that same type.
        // Otherwise it reached a name-only or default schema.
        if (type == Type.SYSTEM && schema.getType() != Type.SYSTEM) {
            return new Validation(Localise.format("Unknown system property"));
        }
        if (type == Type.RESOURCE && schema.getType() != Type.RESOURCE) {
            return new Validation(Localise.format("Unknown resource"));
        }
        // Being out of scope is an error only for GROUP and JOB scopes. For any other scope it
        // falls through to an OK result, without checking or normalising the value.
        if (!schema.inScope(scope)) {
            if (scope == Schema.Scope.GROUP) {
                return new Validation(Localise.format("%s property is not supported in groups", name));
            } else if (scope == Schema.Scope.JOB) {
                return new Validation(Localise.format("%s property is not supported in jobs", name));
            }
        } else if (!schema.isValid(value)) {
            return new Validation(null, Localise.format(schema.getValueMessage()));
        } else {
            // Rewrites this property's value with the schema's normal form, so validate changes
            // the object it checks.
            value = schema.normalise(value);
        }
        return new Validation();
    }

    public String toString() {
        return toString(false);
    }

    /**
     * The type-label prefix is left out for DEFAULT. For example, a secret VARIABLE named x prints
     * "[secret variable] x: ********" unless showSecrets is true.
     */
    public String toString(boolean showSecrets) {
        if (secret) {
            if (type != Type.DEFAULT) {
                if (!showSecrets) {
                    return String.format("[secret %s] %s: %s", type.getLabel(), name, HIDDEN);
                } else {
                    return String.format("[secret %s] %s: %s", type.getLabel(), name, value);
                }
            } else if (!showSecrets) {
                return String.format("[secret] %s: %s", name, HIDDEN);
            } else {
                return String.format("[secret] %s: %s", name, value);
            }
        } else if (type != Type.DEFAULT) {
            return String.format("[%s] %s: %s", type.getLabel(), name, value);
        } else {
            return String.format("%s: %s", name, value);
        }
    }

    public JSONObject toJSON() {
        return toJSON(false);
    }

    /**
     * A key is left out when it carries nothing: group when null, value when empty, secret when
     * false, and type when DEFAULT. For UNSET, value and secret are never written. A hidden secret
     * is written as the HIDDEN text, so reading it back yields that text as the value.
     */
    public JSONObject toJSON(boolean showSecretPropertyValues) {
        JSONObject json = new JSONObject();
        if (group != null) {
            json.put(JSON_GROUP, group.toString());
        }
        json.put(JSON_NAME, name);
        if (type != Type.UNSET) {
            if (!StringUtils.isNullOrEmpty(value)) {
                json.put(JSON_VALUE, getValue(showSecretPropertyValues));
            }
            if (secret) {
                json.put(JSON_SECRET, secret);
            }
        }
        if (type != Type.DEFAULT) {
            // Writes the enum constant name, which getType accepts after lowercasing.
            json.put(JSON_TYPE, type.toString());
        }
        return json;
    }

    public Property fromJSON(JSONObject json) {
        return fromJSON(json, false);
    }

    /**
     * Fills this object in place and returns it. A missing type reads as the default label and so
     * becomes DEFAULT. An unrecognised type, or a name that does not match that type's pattern,
     * throws JSONException. With requiresGroup set, a missing group throws as well.
     */
    public Property fromJSON(JSONObject json, boolean requiresGroup) {
        type = Type.getType(json.optString(JSON_TYPE, Type.DEFAULT.getLabel()));
        if (type == null) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.get(JSON_TYPE).toString()));
        }
        // getString throws JSONException when the name key is absent.
        name = json.getString(JSON_NAME);
        if (!type.isNameValid(name)) {
            throw new JSONException(Localise.format("invalid %1$s property name - %2$s", type.getLabel(), name));
        }
        if (type != Type.UNSET) {
            value = json.optString(JSON_VALUE);
            secret = json.optBoolean(JSON_SECRET, false);
        } else {
            value = "";
            secret = false;
        }
        if (json.has(JSON_GROUP)) {
            try {
                // A group that the Name constructor rejects is rethrown as JSONException, with the
                // parser's message.
                group = new Name(json.getString(JSON_GROUP));
            } catch (URISyntaxException ex) {
                throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_GROUP, json.get(JSON_GROUP).toString(), ex.getMessage()));
            }
        } else {
            if (requiresGroup) {
                throw new JSONException(Localise.format("group undefined"));
            }
            group = null;
        }
        return this;
    }

    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Property)) {
            return false;
        }
        // Calls compareTo with no default type, so DEFAULT and an explicit type are never equal
        // here; group is not compared.
        return compareTo((Property) obj, null) == 0;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals.
        return Objects.hash(name, value, secret, type);
    }

    @Override
    public int compareTo(Property that) {
        return compareTo(that, null);
    }

    /**
     * Orders by name, then value, then secret (false first), then type in enum declaration order.
     * When only the types differ and defaultType is given, a DEFAULT side is compared as
     * defaultType instead. For example, with defaultType VARIABLE, a DEFAULT property and an
     * otherwise identical VARIABLE one compare as 0.
     */
    public int compareTo(Property that, Type defaultType) {
        int i = name.compareTo(that.name);
        if (i != 0) {
            return i;
        }
        i = value.compareTo(that.value);
        if (i != 0) {
            return i;
        }
        i = Boolean.compare(secret, that.secret);
        if (i != 0) {
            return i;
        }
        i = type.compareTo(that.type);
        if (i != 0 && defaultType != null) {
            if (type == Type.DEFAULT) {
                i = defaultType.compareTo(that.type);
            } else if (that.type == Type.DEFAULT) {
                i = type.compareTo(defaultType);
            }
        }
        return i;
    }

    /**
     * Mirrors toJSON. Value is set only when non-empty and not UNSET, secret only when true, type
     * only when not DEFAULT, and group only when present.
     */
    public ProtoProperty.Property.Builder toProto() {
        ProtoProperty.Property.Builder propertyBuilder = ProtoProperty.Property.newBuilder();
        propertyBuilder.setName(name);
        if (type != Type.UNSET) {
            if (!value.isEmpty()) {
                propertyBuilder.setValue(value);
            }
            if (secret) {
                propertyBuilder.setSecret(secret);
            }
        }
        if (type != Type.DEFAULT) {
            propertyBuilder.setType(type.toProto());
        }
        if (group != null) {
            propertyBuilder.setGroup(group.toProto());
        }
        return propertyBuilder;
    }

    /**
     * Fills this object in place. A missing value becomes an empty string, and UNSET clears value
     * and secret as in fromJSON.
     */
    public Property fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoProperty.Property property = ProtoProperty.Property.parseFrom(data);
        type = Type.fromProto(property.getType());
        name = property.getName();
        if (type != Type.UNSET) {
            value = property.hasValue() ? property.getValue() : "";
            secret = property.getSecret();
        } else {
            value = "";
            secret = false;
        }
        group = property.hasGroup() ? new Name(property.getGroup()) : null;
        return this;
    }

    /**
     * Result of validate. An error field that is null or empty counts as no error, so the
     * no-argument form means OK.
     */
    public static class Validation {

        public String nameError;
        public String valueError;

        public Validation() {
            this(null, null);
        }

        public Validation(String nameError) {
            this(nameError, null);
        }

        public Validation(String nameError, String valueError) {
            this.nameError = nameError;
            this.valueError = valueError;
        }

        public boolean isOk() {
            return !isError();
        }

        public boolean isError() {
            return (isNameError() || isValueError());
        }

        /**
         * A name error takes precedence over a value error; returns null when there is neither.
         */
        public String getMessage() {
            if (isNameError()) {
                return nameError;
            }
            if (isValueError()) {
                return valueError;
            }
            return null;
        }

        public boolean isNameError() {
            return (!StringUtils.isNullOrEmpty(nameError));
        }

        public boolean isValueError() {
            return (!StringUtils.isNullOrEmpty(valueError));
        }
    }

    /**
     * Properties without a group sort as if they were in Name.ROOT. Ties on group fall back to
     * compareTo, which ignores group.
     */
    public static class FullComparator implements Comparator<Property> {

        @Override
        public int compare(Property property1, Property property2) {
            Name group1 = property1.group;
            if (group1 == null) {
                group1 = Name.ROOT;
            }
            Name group2 = property2.group;
            if (group2 == null) {
                group2 = Name.ROOT;
            }
            int i = group1.compareTo(group2);
            return (i != 0) ? i : property1.compareTo(property2);
        }

    }

}
