/*
 * Holds one condition on other jobs: a type, a job name that may be a wildcard, an optional wanted
 * state and result, and an optional maximum age. isMet tests it against the latest statuses, and
 * areMet combines a job's conditions so that every ALL condition must hold and, if any ANY
 * conditions exist, at least one of them. Ordering, equality and hashing all come from the
 * toString text, so two conditions with the same text are the same condition. JSON and proto forms
 * read back to the same fields, except that an UNKNOWN state or result is not written to proto.
 */
package com.melrelix.core.job;

import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition on other jobs' statuses. The job name may be a wildcard ("/group/*", "/group/**").
 * ALL conditions must all hold, with every matching job in the wanted state or result, recently
 * enough (within maxAge, or since the last run when maxAge is null); ANY conditions are events:
 * one matching status is enough.
 */
public class Condition implements Message<Condition>, JSON<Condition>, Comparable<Condition>, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE_TAG = "condition";
    public static final String JSON_TYPE = "type";
    public static final String JSON_JOB = "job";
    public static final String JSON_STATE = "state";
    public static final String JSON_RESULT = "result";
    public static final String JSON_MAX_AGE = "maxAge";

    public enum Type
    {
        ALL("All", "&", "All matching jobs must have this state or result"),
        ANY("Any", "|", "Any matching job reaching this state or result");

        /**
         * Translates between this enum and the proto enum in both directions for toProto and
         * fromProto.
         */
        private static final EnumMap<Type, ProtoJob.Condition.Type> map = new EnumMap<>(Type.class, ProtoJob.Condition.Type.class, ANY, null);
        private final String label;
        private final String tag;
        private final String description;

        Type(String label, String tag, String description) { this.label = label; this.tag = tag; this.description = description; }
        public String getLabel() { return Localise.format(label); }
        public String getTag() { return tag; }
        public String getDescription() { return Localise.format(description); }
        public ProtoJob.Condition.Type toProto() { return map.getB(this); }
        public static Type fromProto(ProtoJob.Condition.Type type) { return map.getA(type); }
    }

    /**
     * Defaults to ALL; the full constructor also maps a null type to ALL.
     */
    private Type type = Type.ALL;
    /**
     * Must be set before matching, printing or serialising, since matchesJob, toString, toJSON and
     * toProto dereference it.
     */
    private Name job;
    /**
     * A null state or result acts as a wildcard in matches.
     */
    private Status.State state;
    private Status.Result result;
    /**
     * Null makes isMet use the job's last run time as the horizon instead of a sliding window.
     */
    private Period maxAge;

    public Condition()
    {
    }

    public Condition(Type type, Name job, Status.State state, Status.Result result, Period maxAge)
    {
        this.type = type != null ? type : Type.ALL;
        this.job = job;
        this.state = state;
        this.result = result;
        this.maxAge = maxAge;
    }

    public Type getType() { return type; }
    public Name getJob() { return job; }
    public Status.State getState() { return state; }
    public Status.Result getResult() { return result; }
    public Period getMaxAge() { return maxAge; }

    /** True if the status is of a job this condition names. */
    public boolean matchesJob(Name name)
    {
        // An exact name match comes first; otherwise only a wildcard name that contains the given
        // name matches.
        return job.equals(name) || (job.isWildcard() && job.contains(name));
    }

    /** True if the status is of a named job and has the wanted state and result. */
    public boolean matches(Status status)
    {
        // With state null and result ERROR, for example, a status of a matching job matches in any
        // state as long as its result is ERROR.
        return matchesJob(status.getName()) && (state == null || state == status.getState()) && (result == null || result == status.getResult());
    }

    /**
     * Whether the latest statuses (one per job) meet this condition at a time.
     *
     * @param lastRun the time this job last ran, the horizon when maxAge is null
     */
    public boolean isMet(Collection<Status> statuses, long now, long lastRun)
    {
        // With a maxAge of one hour and now = 10,000,000 ms, since = 6,400,000, so any matching
        // status stamped earlier counts as not ok.
        long since = maxAge != null ? now - maxAge.getMilliseconds() : lastRun;
        boolean found = false;
        for (Status status : statuses)
        {
            // Statuses of other jobs are skipped entirely and do not set found.
            if (!matchesJob(status.getName())) continue;
            boolean ok = matches(status) && status.getTimestamp() >= since;
            // ANY stops at the first matching, recent enough status; ALL stops at the first
            // matching job that fails.
            if (type == Type.ANY && ok) return true;
            if (type == Type.ALL && !ok) return false;
            found = true;
        }
        // ALL needs at least one matching status, so a name that matches no job is never met; an
        // ANY condition reaching here found no good status and returns false.
        return type == Type.ALL && found;
    }

    /** All ALL conditions and, if there are any, one of the ANY conditions are met. */
    public static boolean areMet(Collection<Condition> conditions, Collection<Status> statuses, long now, long lastRun)
    {
        // For conditions [ALL a, ANY b, ANY c] the result is false whenever a fails, and otherwise
        // true if b or c is met; an empty list is met.
        boolean hasAny = false, anyMet = false;
        for (Condition condition : conditions)
        {
            if (condition.type == Type.ALL && !condition.isMet(statuses, now, lastRun)) return false;
            if (condition.type == Type.ANY)
            {
                hasAny = true;
                // Once one ANY condition is met, the later ANY conditions are not evaluated,
                // though the ALL conditions after them still are.
                anyMet = anyMet || condition.isMet(statuses, now, lastRun);
            }
        }
        // With no ANY conditions, the ALL conditions alone decide.
        return !hasAny || anyMet;
    }

    @Override
    public String toString()
    {
        // The ALL tag "&" and ANY tag "|" lead the text, followed by the job and whichever
        // optional parts are set; this string is the identity used below.
        return type.getTag() + " " + job + (state != null ? " " + state : "") + (result != null ? " " + result : "")
                + (maxAge != null ? " " + maxAge : "");
    }

    @Override
    public int compareTo(Condition that)
    {
        // Plain string order, so at the first character ALL ("&") sorts before ANY ("|").
        return toString().compareTo(that.toString());
    }

    @Override
    public boolean equals(Object o)
    {
        // Agrees with hashCode because both rest on the same string.
        return o instanceof Condition && toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.put(JSON_TYPE, type.name());
        json.put(JSON_JOB, job.toString());
        if (state != null) json.put(JSON_STATE, state.name());
        if (result != null) json.put(JSON_RESULT, result.name());
        // The age goes out through Period.toString(true), a different form from the one toString
        // uses; fromJSON reads it back with the Period constructor.
        if (maxAge != null) json.put(JSON_MAX_AGE, maxAge.toString(true));
        return json;
    }

    @Override
    public Condition fromJSON(JSONObject json) throws JSONException
    {
        try
        {
            // Names are matched case-insensitively through toUpperCase, and a missing type reads
            // as ALL.
            type = Type.valueOf(json.optString(JSON_TYPE, Type.ALL.name()).toUpperCase());
            state = json.has(JSON_STATE) ? Status.State.valueOf(json.getString(JSON_STATE).toUpperCase()) : null;
            result = json.has(JSON_RESULT) ? Status.Result.valueOf(json.getString(JSON_RESULT).toUpperCase()) : null;
            maxAge = json.has(JSON_MAX_AGE) ? new Period(json.getString(JSON_MAX_AGE)) : null;
        }
        catch (IllegalArgumentException e)
        {
            // Unknown enum names throw IllegalArgumentException from valueOf; these, and any such
            // from Period, are rethrown as JSONException quoting the whole object.
            throw new JSONException(Localise.format("invalid condition %1$s - %2$s", json.toString(), e.getMessage()));
        }
        // A missing job key throws from getString, and text Name.parse cannot read gives null,
        // reported just below.
        job = Name.parse(json.getString(JSON_JOB), null);
        if (job == null) throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_JOB, json.getString(JSON_JOB)));
        return this;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Condition.Builder toProto()
    {
        ProtoJob.Condition.Builder builder = ProtoJob.Condition.newBuilder().setType(type.toProto()).setJob(job.toProto());
        // An UNKNOWN state or result is not written, so fromProto reads it back as null, that is
        // as a wildcard.
        if (state != null && state != Status.State.UNKNOWN) builder.setState(state.toProto());
        if (result != null && result != Status.Result.UNKNOWN) builder.setResult(result.toProto());
        if (maxAge != null) builder.setMaxAge(maxAge.toProto());
        return builder;
    }

    @Override
    public Condition fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.Condition proto = ProtoJob.Condition.parseFrom(data);
        // An unset type reads back as ALL, matching the field default.
        type = proto.hasType() ? Type.fromProto(proto.getType()) : Type.ALL;
        job = new Name(proto.getJob());
        state = proto.hasState() ? Status.State.fromProto(proto.getState()) : null;
        result = proto.hasResult() ? Status.Result.fromProto(proto.getResult()) : null;
        // The age sub-message is serialised again and handed to Period.fromProto.
        maxAge = proto.hasMaxAge() ? new Period().fromProto(proto.getMaxAge().toByteArray()) : null;
        return this;
    }
}
