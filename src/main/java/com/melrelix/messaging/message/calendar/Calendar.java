/*
 * A named calendar with a description, ordered sets of inclusive and exclusive iCalendar URIs, and
 * a last-updated time, convertible to JSON and to protobuf. The sets are LinkedHashSets, so adding
 * a URI already present does nothing and insertion order carries through the getters, JSON and
 * protobuf. Both fromJSON and fromProto replace every field of the instance. equals compares the
 * full protobuf forms, while hashCode and compareTo look only at the name's text.
 */
package com.melrelix.messaging.message.calendar;

import com.melrelix.core.JSON;
import com.melrelix.core.Name;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named calendar: the events of its inclusive iCalendars, less those of its exclusive ones.
 */
public class Calendar implements NamedMessage<Calendar>, Comparable<Calendar>, JSON<Calendar>, Serializable
{
    /**
     * Default serialisation applies here: every instance field takes part, so changing them
     * changes the stream format.
     */
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "calendar";

    /**
     * Keys shared by toJSON and fromJSON; both methods must use the same names for a round trip to
     * work.
     */
    private static final String JSON_NAME = "name";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_INCLUSIVE = "inclusive";
    private static final String JSON_EXCLUSIVE = "exclusive";
    private static final String JSON_LAST_UPDATED = "lastUpdated";

    private Name name;
    private String description = "";
    /**
     * Insertion-ordered and free of duplicates; the same holds for the exclusive set below.
     */
    private final Set<URI> inclusive = new LinkedHashSet<>();
    private final Set<URI> exclusive = new LinkedHashSet<>();
    /** The latest modification time of its iCalendars (ms). */
    private long lastUpdated;

    /**
     * Creates an empty calendar, for decoding.
     */
    public Calendar()
    {
    }

    public Calendar(Name name)
    {
        this.name = name;
    }

    /**
     * setDescription turns a null description into "".
     */
    public Calendar(Name name, String description)
    {
        this.name = name;
        setDescription(description);
    }

    @Override
    public Name getName()
    {
        return this.name;
    }

    public Calendar setName(Name name)
    {
        this.name = name;
        return this;
    }

    public String getDescription()
    {
        return this.description;
    }

    public Calendar setDescription(String description)
    {
        // Never null, so toProto's isEmpty test and the JSON output can rely on a string.
        this.description = description != null ? description : "";
        return this;
    }

    public void addInclusiveCalendar(URI uri)
    {
        this.inclusive.add(uri);
    }

    public void addExclusiveCalendar(URI uri)
    {
        this.exclusive.add(uri);
    }

    /**
     * A copy: changing the returned list leaves the calendar as it is; use setInclusiveCalendars
     * to change it.
     */
    public List<URI> getInclusiveCalendars()
    {
        return new ArrayList<>(this.inclusive);
    }

    /**
     * Replaces the whole set; duplicates in the given collection collapse to one entry.
     */
    public void setInclusiveCalendars(Collection<URI> uris)
    {
        this.inclusive.clear();
        this.inclusive.addAll(uris);
    }

    public List<URI> getExclusiveCalendars()
    {
        return new ArrayList<>(this.exclusive);
    }

    public void setExclusiveCalendars(Collection<URI> uris)
    {
        this.exclusive.clear();
        this.exclusive.addAll(uris);
    }

    /**
     * Returns the inclusive and exclusive iCalendars.
     */
    public Set<URI> getCalendars()
    {
        // Inclusive URIs first, then exclusive ones; a URI present in both appears once, at its
        // inclusive position.
        Set<URI> uris = new LinkedHashSet<>(this.inclusive);

        uris.addAll(this.exclusive);
        return uris;
    }

    public long getLastUpdated()
    {
        return this.lastUpdated;
    }

    public Calendar setLastUpdated(long lastUpdated)
    {
        this.lastUpdated = lastUpdated;
        return this;
    }

    @Override
    public JSONObject toJSON()
    {
        // String.valueOf lets a calendar with no name produce JSON instead of throwing; fromJSON
        // reads the name back through Name.parse.
        return new JSONObject()
            .put(JSON_NAME, String.valueOf(this.name))
            .put(JSON_DESCRIPTION, this.description)
            .put(JSON_INCLUSIVE, new JSONArray(this.inclusive.stream().map(URI::toString).toArray()))
            .put(JSON_EXCLUSIVE, new JSONArray(this.exclusive.stream().map(URI::toString).toArray()))
            .put(JSON_LAST_UPDATED, this.lastUpdated);
    }

    @Override
    public Calendar fromJSON(JSONObject json)
    {
        // Only the name is required: getString throws JSONException when it is missing, while the
        // other keys fall back to "", empty arrays and 0.
        this.name = Name.parse(json.getString(JSON_NAME));
        this.description = json.optString(JSON_DESCRIPTION, "");
        this.inclusive.clear();
        // Each element is read as text and passed to URI.create, which throws
        // IllegalArgumentException for malformed text.
        for (Object uri : json.optJSONArray(JSON_INCLUSIVE, new JSONArray()))
            this.inclusive.add(URI.create(uri.toString()));
        this.exclusive.clear();
        for (Object uri : json.optJSONArray(JSON_EXCLUSIVE, new JSONArray()))
            this.exclusive.add(URI.create(uri.toString()));
        // optLong gives 0 when the key is absent.
        this.lastUpdated = json.optLong(JSON_LAST_UPDATED);
        return this;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoCalendar.Calendar.Builder toProto()
    {
        ProtoCalendar.Calendar.Builder builder = ProtoCalendar.Calendar.newBuilder();

        // Fields left at their defaults are not set; the protobuf getters return "" and 0 for
        // them, so a round trip restores the same values.
        if (this.name != null)
            builder.setName(this.name.toProto());
        if (!this.description.isEmpty())
            builder.setDescription(this.description);
        for (URI uri : this.inclusive)
            builder.addInclusive(uri.toString());
        for (URI uri : this.exclusive)
            builder.addExclusive(uri.toString());
        if (this.lastUpdated != 0)
            builder.setLastUpdated(this.lastUpdated);
        return builder;
    }

    @Override
    public Calendar fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoCalendar.Calendar proto = ProtoCalendar.Calendar.parseFrom(data);

        // hasName tells an absent name from a present one, giving null back as toProto received
        // it.
        this.name = proto.hasName() ? new Name(proto.getName()) : null;
        // "" when the field was not set, keeping the never-null rule.
        this.description = proto.getDescription();
        this.inclusive.clear();
        for (String uri : proto.getInclusiveList())
            this.inclusive.add(URI.create(uri));
        this.exclusive.clear();
        for (String uri : proto.getExclusiveList())
            this.exclusive.add(URI.create(uri));
        // 0 when the field was not set, matching toProto, which leaves it out for 0.
        this.lastUpdated = proto.getLastUpdated();
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares every field, lastUpdated included, through protobuf value equality; because
        // repeated fields keep set order, the same URIs added in a different order make calendars
        // unequal.
        return o instanceof Calendar && toProto().build().equals(((Calendar) o).toProto().build());
    }

    @Override
    public int hashCode()
    {
        // Uses the name only, which agrees with equals because equal protobuf forms always carry
        // equal names.
        return String.valueOf(this.name).hashCode();
    }

    /**
     * Orders by name.
     */
    @Override
    public int compareTo(Calendar that)
    {
        // Compares the names' text; a missing name compares as the text "null".
        return String.valueOf(this.name).compareTo(String.valueOf(that.name));
    }

    @Override
    public String toString()
    {
        return this.name + " " + this.description;
    }
}
