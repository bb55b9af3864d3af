/*
 * Holds one user's account data (roles, home group, status, properties, license) and converts it
 * to and from its protobuf form. A password only ever passes through setPassword, which stores a
 * PBKDF2 record of iteration count, random salt and derived key. checkPassword parses that record
 * and derives the key again to compare. Identity, ordering and hash rest on the name alone, so two
 * users with the same name are equal even when every other field differs.
 */
package com.melrelix.core.user;

import com.melrelix.core.License;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoSecurity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A user: name, roles, home group, properties and, for a local user, the salted hash of its
 * password. The password itself is never kept.
 */
public class User implements PersistMessage<User>, Comparable<User>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "user";

    /** The hash algorithm. */
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    /** The hash iterations. */
    private static final int HASH_ITERATIONS = 65536;
    /** The hash and salt length in bytes. */
    private static final int HASH_BYTES = 32;

    /**
     * The state of a user account.
     */
    public enum Status
    {
        ACTIVE,
        DISABLED,
        EXPIRED,
        UNVERIFIED
    }

    private String name;
    private String description = "";
    private final Set<String> roles = new TreeSet<>();
    private Name home;
    /**
     * New and default-decoded users count as OS users unless set otherwise.
     */
    private boolean osUser = true;
    /**
     * New users start active.
     */
    private Status status = Status.ACTIVE;
    /** "iterations:salt:hash" in base 64, or null when the user has no local password. */
    private String passwordHash;
    private final Map<String, String> properties = new TreeMap<>();
    private License license;

    /**
     * Creates an empty user, for decoding.
     */
    public User()
    {
    }

    public User(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(String description)
    {
        this.description = description != null ? description : "";
    }

    /**
     * Returns "first last" from the firstName and lastName properties, or the name.
     */
    public String getFullName()
    {
        // Trimming drops the joining space when a part is missing: firstName "Ann" with no
        // lastName gives "Ann " and then "Ann"; with neither property the result is empty and the
        // user name is returned.
        String fullName = (nonNull(this.properties.get("firstName")) + " " + nonNull(this.properties.get("lastName"))).trim();

        return fullName.isEmpty() ? this.name : fullName;
    }

    private static String nonNull(String s)
    {
        return s != null ? s : "";
    }

    public Set<String> getRoles()
    {
        return this.roles;
    }

    public boolean hasRole(String role)
    {
        return this.roles.contains(role);
    }

    public boolean hasUserRole(String role)
    {
        return hasRole(role);
    }

    public void addRoles(Set<String> roles)
    {
        this.roles.addAll(roles);
    }

    public void addRole(String role)
    {
        this.roles.add(role);
    }

    public Name getHome()
    {
        return this.home;
    }

    public void setHome(Name home)
    {
        this.home = home;
    }

    public boolean isOsUser()
    {
        return this.osUser;
    }

    public void setOsUser(boolean osUser)
    {
        this.osUser = osUser;
    }

    public Status getStatus()
    {
        return this.status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public Object getProperty(String name)
    {
        return this.properties.get(name);
    }

    public void setProperty(String name, String value)
    {
        this.properties.put(name, value);
    }

    public Map<String, String> getProperties()
    {
        return this.properties;
    }

    public boolean hasLicense()
    {
        return this.license != null;
    }

    public License getLicense()
    {
        return this.license;
    }

    public void setLicense(License license)
    {
        this.license = license;
    }

    public boolean hasPassword()
    {
        return this.passwordHash != null;
    }

    /**
     * Sets the password, keeping only a salted hash of it.
     *
     * @param password The password, or null for none.
     */
    public void setPassword(String password)
    {
        // Clearing the record makes hasPassword false and makes checkPassword reject every
        // password.
        if (password == null)
        {
            this.passwordHash = null;
            return;
        }

        // Each call draws a fresh 32-byte salt, so setting the same password twice stores two
        // different records.
        byte[] salt = new byte[HASH_BYTES];
        Base64.Encoder base64 = Base64.getEncoder();

        new SecureRandom().nextBytes(salt);
        // The iteration count is stored with the record so that checkPassword derives with the
        // count the hash was made with, not with the current constant.
        this.passwordHash = HASH_ITERATIONS + ":" + base64.encodeToString(salt) + ":" + base64.encodeToString(hash(password, salt, HASH_ITERATIONS));
    }

    /**
     * Returns true if the password is the one set.
     */
    public boolean checkPassword(String password)
    {
        // With no password set, no password matches.
        if (password == null || this.passwordHash == null)
            return false;

        String[] parts = this.passwordHash.split(":");

        // Standard base64 has no colon, so a valid record splits into exactly three parts; any
        // other shape is rejected instead of parsed.
        if (parts.length != 3)
            return false;

        Base64.Decoder base64 = Base64.getDecoder();

        // A non-numeric count or invalid base64 throws here rather than returning false.
        // MessageDigest.isEqual compares the whole arrays without stopping at the first differing
        // byte.
        return MessageDigest.isEqual(base64.decode(parts[2]), hash(password, base64.decode(parts[1]), Integer.parseInt(parts[0])));
    }

    private static byte[] hash(String password, byte[] salt, int iterations)
    {
        try
        {
            // The key length is given in bits: 32 bytes times 8 is 256, so the derived key is as
            // long as the salt.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BYTES * 8);

            return SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            // A missing algorithm or invalid key spec becomes an unchecked exception, so callers
            // of setPassword and checkPassword see no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Name getPersistName()
    {
        // Users are persisted under the root child named by the user name.
        return Name.parse(Name.ROOT, this.name);
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoSecurity.User.Builder toProto()
    {
        // The name must be set, since protobuf setters reject null; a null property value is
        // rejected the same way.
        ProtoSecurity.User.Builder builder = ProtoSecurity.User.newBuilder()
            .setName(this.name)
            .addAllRoles(this.roles)
            .setOsUser(this.osUser)
            .setStatus(ProtoSecurity.User.Status.valueOf(this.status.name()))
            .putAllProperties(this.properties);

        // An empty description is left out; decoding then reads it back as the empty string.
        if (!StringUtils.isNullOrEmpty(this.description))
            builder.setDescription(this.description);
        if (this.home != null)
            builder.setHome(this.home.toProto());
        if (this.passwordHash != null)
            builder.setPasswordHash(this.passwordHash);
        if (this.license != null)
            builder.setLicense(this.license.toProto());
        return builder;
    }

    @Override
    public User fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoSecurity.User proto = ProtoSecurity.User.parseFrom(data);

        this.name = proto.getName();
        // An absent description reads as the empty string, matching what setDescription stores for
        // null.
        this.description = proto.getDescription();
        this.roles.clear();
        this.roles.addAll(proto.getRolesList());
        this.home = proto.hasHome() ? new Name(proto.getHome()) : null;
        this.osUser = proto.getOsUser();
        this.status = Status.valueOf(proto.getStatus().name());
        this.passwordHash = proto.hasPasswordHash() ? proto.getPasswordHash() : null;
        this.properties.clear();
        this.properties.putAll(proto.getPropertiesMap());
        // A license, when present, is decoded into a new License object.
        this.license = proto.hasLicense() ? new License().fromProto(proto.getLicense()) : null;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality follows compareTo, so it rests on the name alone.
        return o instanceof User && compareTo((User) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(this.name).hashCode();
    }

    @Override
    public int compareTo(User that)
    {
        // String.valueOf lets a null name compare as the text "null" instead of throwing.
        return String.valueOf(this.name).compareTo(String.valueOf(that.name));
    }

    @Override
    public String toString()
    {
        // Only the name is printed; the password record and properties never appear.
        return this.name;
    }
}
