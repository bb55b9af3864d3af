/*
 * Holds what every job type shares: name, description, mode, time zone, calendar, output URL, last
 * status, actions, schedules, conditions and properties. Subclasses add their own fields and
 * extend defaults, expansion, diffs, JSON and proto, always calling these versions first. The Type
 * enum acts as the factory: parseFromJSON and parseFromProto read the type, make an empty job of
 * that class through newJob and let it fill itself. Copies, expansions and duplicate checks all go
 * through the proto form, and outcomes of execute flow back through setStatus to an optional
 * listener.
 */
package com.melrelix.core.job;

import com.melrelix.core.Diff;
import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.HazelcastInstance;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A job: what runs (the subclass), when (schedules, a calendar, conditions on other jobs) and
 * with which properties.
 */
public abstract class Job implements NamedMessage<Job>, JSON<Job>, Serializable
{
    /**
     * Used by parseURL to warn about output URLs it cannot read.
     */
    static final Logger logger = LogUtils.getLogger(Job.class);
    private static final long serialVersionUID = 1L;
    public static final String MESSAGE_TAG = "job";

    public static final String JSON_NAME = "name";
    public static final String JSON_TYPE = "type";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_MODE = "mode";
    public static final String JSON_TIME_ZONE = "timezone";
    public static final String JSON_CALENDAR = "calendar";
    public static final String JSON_SCHEDULES = "schedules";
    public static final String JSON_CONDITIONS = "conditions";
    public static final String JSON_PROPERTIES = "properties";
    public static final String JSON_OUTPUT = "output";

    /** What can be done to a job. An unset proto action reads as START. */
    public enum Action
    {
        START("Start"), KILL("Kill");

        private static final EnumMap<Action, ProtoJob.Job.Action> map = new EnumMap<>(Action.class, ProtoJob.Job.Action.class, START, null);
        private final String label;

        Action(String label) { this.label = label; }
        public String getLabel() { return label; }
        public ProtoJob.Job.Action toProto() { return map.getB(this); }
        public static Action fromProto(ProtoJob.Job.Action action) { return map.getA(action); }
    }

    /** Whether a job runs: BYPASS reports success without running. */
    public enum Mode
    {
        ENABLED("Enabled"), BYPASS("Bypass"), DISABLED("Disabled");

        private static final EnumMap<Mode, ProtoJob.Job.Mode> map = new EnumMap<>(Mode.class, ProtoJob.Job.Mode.class, ENABLED, null);
        private final String label;

        Mode(String label) { this.label = label; }
        public String getLabel() { return label; }
        public ProtoJob.Job.Mode toProto() { return map.getB(this); }
        public static Mode fromProto(ProtoJob.Job.Mode mode) { return map.getA(mode); }
    }

    /** The kinds of job. Internal kinds are made by the server, never by a user. */
    public enum Type
    {
        CALENDAR_UPDATE("Calendar update", true),
        COMMAND("Command", false),
        CONTAINER("Container", false),
        CUSTOM("Custom", false),
        MAIL("Mail", false),
        SQL("SQL", false),
        TRIGGER("Trigger", false),
        URL("URL", false);

        private static final EnumMap<Type, ProtoJob.Job.Type> map = new EnumMap<>(Type.class, ProtoJob.Job.Type.class, COMMAND, null);
        private final String label;
        private final boolean internal;

        Type(String label, boolean internal) { this.label = label; this.internal = internal; }
        public String getLabel() { return label; }
        public boolean isInternal() { return internal; }
        public ProtoJob.Job.Type toProto() { return map.getB(this); }
        public static Type fromProto(ProtoJob.Job.Type type) { return map.getA(type); }

        /** A new, empty job of this type. */
        public Job newJob()
        {
            // COMMAND, and any type not listed, falls to the default branch and gives a
            // CommandJob; parseFromJSON also picks COMMAND when the type is missing.
            switch (this)
            {
                case CALENDAR_UPDATE: return new CalendarUpdateJob();
                case CONTAINER: return new ContainerJob();
                case CUSTOM: return new CustomJob();
                case MAIL: return new MailJob();
                case SQL: return new SQLJob();
                case TRIGGER: return new TriggerJob();
                case URL: return new URLJob();
                default: return new CommandJob();
            }
        }
    }

    /**
     * Transient, so Java serialisation skips it; subclasses reach it directly and it is set
     * through setHazelcast.
     */
    protected transient HazelcastInstance hazelcast = null;
    /**
     * Also transient, so a job rebuilt by serialisation reports statuses to no one until a
     * listener is set again.
     */
    private transient Consumer<Status> statusListener = null;

    /**
     * Stays ROOT until a name is given; readProto also falls back to ROOT when the proto has none.
     */
    private Name name = Name.ROOT;
    private String description = "";
    private Mode mode = Mode.ENABLED;
    /**
     * The JVM default zone at construction; setTimeZone and the readers also fall back to it.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    private Name calendar = null;
    private URL output = null;
    /**
     * The latest reported status; it goes into proto, even in summaries, but never into JSON.
     */
    private Status status = null;
    /**
     * Filled by subclass constructors and never serialised, so a parsed job gets its actions from
     * the constructor newJob calls.
     */
    private final Set<Action> actions = EnumSet.noneOf(Action.class);
    private final List<Schedule> schedules = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private final List<Property> properties = new ArrayList<>();

    public Job()
    {
    }

    /** A copy of the common fields of another job (not its status or actions). */
    public Job(Job that)
    {
        try
        {
            // readProto fills only base fields, so subclass fields of the other job are not
            // copied; status is cleared, and actions come from the new object's own constructor.
            readProto(that.toProto(false).clearStatus().build());
        }
        catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Job(Name name)
    {
        this.name = name;
    }

    public abstract Type getType();
    public abstract Property.Type getDefaultPropertyType();
    public abstract List<Property.Type> getPropertyTypes();
    public abstract boolean isEchoJob();

    /** Runs an action; the outcome is reported through {@link #setStatus(Status)}. */
    public abstract void execute(Action action, long timestamp, Trigger trigger, Status triggerStatus);

    /** The property types a job of the given type takes. */
    public static List<Property.Type> getPropertyTypes(Type type)
    {
        // Builds a throwaway job of that type just to ask which property types it takes.
        return type.newJob().getPropertyTypes();
    }

    /** Parses a job of whichever type the proto holds. */
    public static Job parseFromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The bytes are parsed once here for the type, again in Job.fromProto, and subclasses
        // parse them once more for their extension.
        return Type.fromProto(ProtoJob.Job.parseFrom(data).getType()).newJob().fromProto(data);
    }

    /** Parses a job of whichever type the JSON holds. */
    public static Job parseFromJSON(JSONObject json) throws JSONException
    {
        try
        {
            // Type names are matched case-insensitively and a missing type means COMMAND; the
            // catch also covers any IllegalArgumentException thrown by fromJSON, reported as an
            // invalid type.
            return Type.valueOf(json.optString(JSON_TYPE, Type.COMMAND.name()).toUpperCase()).newJob().fromJSON(json);
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.optString(JSON_TYPE)));
        }
    }

    @Override
    public Name getName() { return name; }
    public Job setName(Name name) { this.name = name; return this; }
    public String getDescription() { return description; }
    public Job setDescription(String description) { this.description = description != null ? description : ""; return this; }
    public Mode getMode() { return mode; }
    public Job setMode(Mode mode) { this.mode = mode; return this; }
    public boolean isDisabled() { return mode == Mode.DISABLED; }
    public TimeZone getTimeZone() { return timeZone; }
    /**
     * Null falls back to the JVM default zone.
     */
    public Job setTimeZone(TimeZone timeZone) { this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault(); return this; }
    public Name getCalendar() { return calendar; }
    public Job setCalendar(Name calendar) { this.calendar = calendar; return this; }
    public boolean hasCalendar() { return calendar != null; }
    public URL getOutput() { return output; }
    public Job setOutput(URL output) { this.output = output; return this; }
    public Status getStatus() { return status; }
    public void setHazelcast(HazelcastInstance hazelcast) { this.hazelcast = hazelcast; }

    /** Listens to the statuses the job reports while it runs. */
    public Job setStatusListener(Consumer<Status> listener) { this.statusListener = listener; return this; }

    /**
     * The status is stored before the listener runs, and the listener runs on the caller's thread,
     * such as ContainerJob's reader task.
     */
    public void setStatus(Status status)
    {
        this.status = status;
        if (statusListener != null) statusListener.accept(status);
    }

    public boolean isAction(Action action) { return actions.contains(action); }
    public Job addAction(Action action) { actions.add(action); return this; }
    public Collection<Action> getActions() { return actions; }

    public Collection<Schedule> getSchedules() { return schedules; }
    public boolean hasSchedule() { return !schedules.isEmpty(); }

    /**
     * The schedule is linked back to this job; fromJSON and readProto add schedules through here,
     * so parsed ones are linked too.
     */
    public Job addSchedule(Schedule schedule)
    {
        schedule.setJob(this);
        schedules.add(schedule);
        return this;
    }

    public Collection<Condition> getConditions() { return conditions; }
    /**
     * Conditions need no back link, so they are appended as given.
     */
    public Job addCondition(Condition condition) { conditions.add(condition); return this; }

    public Collection<Property> getProperties() { return properties; }
    public void clearProperties() { properties.clear(); }

    public List<Property> getProperties(Property.Type type)
    {
        List<Property> list = new ArrayList<>();
        // Types are resolved against this job's default type, so an untyped property may fall into
        // different lists in different job types.
        for (Property p : properties) if (p.getType(getDefaultPropertyType()) == type) list.add(p);
        return list;
    }

    public Property getProperty(String name)
    {
        for (Property p : properties) if (p.getName().equals(name)) return p;
        return null;
    }

    /** Adds a property, replacing one of the same name. */
    public Job setProperty(Property property)
    {
        // Every property of the same name is removed and the new one is appended, so a replaced
        // property moves to the end of the list.
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
        return this;
    }

    /** Why the job cannot be enabled, or null if it can. */
    public String canEnableReason()
    {
        // Only the first unsupported property is reported, and names starting with ":" are exempt
        // from the check.
        for (Property p : properties)
        {
            if (!getPropertyTypes().contains(p.getType(getDefaultPropertyType())) && !p.getName().startsWith(":"))
                return Localise.format("Property %1$s of type %2$s not supported by this job", p.getName(), p.getType(getDefaultPropertyType()));
        }
        return null;
    }

    public boolean canEnable() { return canEnableReason() == null; }

    /** True if the other job has the same definition (status aside). */
    public boolean isDuplicate(Job that)
    {
        // Compares full proto forms without status, so name, property order and subclass fields
        // all count: two jobs differing only in name are not duplicates.
        return that != null && toProto(false).clearStatus().build().equals(that.toProto(false).clearStatus().build());
    }

    /** Fills unset fields from the template properties a new job inherits from its group. */
    public void setDefaults(PropertyDefaults defaults)
    {
        if (defaults == null) return;
        if (description.isEmpty() && defaults.hasTemplateValue("description"))
            description = defaults.getTemplateValue("description");
        if (calendar == null && defaults.hasTemplateValue("calendar"))
            calendar = Name.parse(defaults.getTemplateValue("calendar"), null);
        // Unlike the other fields, a template time zone replaces the current one even when set;
        // TimeZone.getTimeZone gives GMT for IDs it does not know.
        if (defaults.hasTemplateValue("timezone"))
            timeZone = TimeZone.getTimeZone(defaults.getTemplateValue("timezone"));
        if (output == null && defaults.hasTemplateValue("output"))
            output = parseURL(defaults.getTemplateValue("output"));
    }

    /** A copy of this job with its templates expanded for one run. */
    public Job expand(Trigger trigger, Status triggerStatus, long time)
    {
        try
        {
            // The full proto is parsed into a new job of the same class, status included, and
            // expanded there, so this job's templates stay intact.
            return parseFromProto(toProto().build().toByteArray()).expand(new VariableFormatter(this, trigger, triggerStatus, time));
        }
        catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected Job expand(VariableFormatter formatter)
    {
        // Nothing to expand at this level; overrides call this first and then rewrite their own
        // fields in place.
        return this;
    }

    private static URL parseURL(String text)
    {
        // Null or empty text means no output, and malformed text logs a warning and also gives
        // null, so a bad URL never fails parsing.
        if (StringUtils.isNullOrEmpty(text)) return null;
        try
        {
            return new URL(text);
        }
        catch (MalformedURLException e)
        {
            Localise.logWarn(logger, "Invalid output %1$s - %2$s", text, e.getMessage());
            return null;
        }
    }

    private static String toString(Object o)
    {
        // Null-safe text for diffing fields that may be unset, such as calendar and output.
        return o != null ? o.toString() : null;
    }

    private JSONArray schedulesJSON()
    {
        JSONArray array = new JSONArray();
        for (Schedule s : schedules) array.put(s.toJSON());
        return array;
    }

    private JSONArray conditionsJSON()
    {
        JSONArray array = new JSONArray();
        for (Condition c : conditions) array.put(c.toJSON());
        return array;
    }

    private JSONArray propertiesJSON(boolean showSecrets)
    {
        JSONArray array = new JSONArray();
        for (Property p : properties) array.put(p.toJSON(showSecrets));
        return array;
    }

    /** The fields that differ from another job, each as [this, that]. */
    public JSONObject diff(Job that, boolean showSecrets)
    {
        JSONObject diffs = new JSONObject();
        // Types are compared by name here; subclasses add their own fields only when the other job
        // is of the same class.
        putDiff(diffs, JSON_TYPE, getType().name(), that.getType().name());
        putDiff(diffs, JSON_DESCRIPTION, description, that.description);
        putDiff(diffs, JSON_MODE, mode.name(), that.mode.name());
        putDiff(diffs, JSON_TIME_ZONE, timeZone.getID(), that.timeZone.getID());
        putDiff(diffs, JSON_CALENDAR, toString(calendar), toString(that.calendar));
        putDiff(diffs, JSON_OUTPUT, toString(output), toString(that.output));
        // Lists are compared as whole JSON text, so one changed or reordered schedule shows as one
        // difference of the entire array.
        putDiff(diffs, JSON_SCHEDULES, schedulesJSON().toString(), that.schedulesJSON().toString());
        putDiff(diffs, JSON_CONDITIONS, conditionsJSON().toString(), that.conditionsJSON().toString());
        // showSecrets applies to both sides, so hidden values compare in the same hidden form.
        putDiff(diffs, JSON_PROPERTIES, propertiesJSON(showSecrets).toString(), that.propertiesJSON(showSecrets).toString());
        return diffs;
    }

    private static void putDiff(JSONObject diffs, String key, String before, String after)
    {
        JSONArray diff = Diff.diff(before, after);
        if (diff.length() > 0) diffs.put(key, diff);
    }

    @Override
    public JSONObject toJSON()
    {
        // The plain form hides secrets.
        return toJSON(false);
    }

    public JSONObject toJSON(boolean showSecrets)
    {
        JSONObject json = new JSONObject();
        json.put(JSON_NAME, name.toString());
        json.put(JSON_TYPE, getType().name());
        if (!description.isEmpty()) json.put(JSON_DESCRIPTION, description);
        // ENABLED is left out, and fromJSON reads a missing mode as ENABLED.
        if (mode != Mode.ENABLED) json.put(JSON_MODE, mode.name());
        // The zone is always written, so the reading side never falls back to its own default.
        json.put(JSON_TIME_ZONE, timeZone.getID());
        if (calendar != null) json.put(JSON_CALENDAR, calendar.toString());
        if (output != null) json.put(JSON_OUTPUT, output.toString());
        if (!schedules.isEmpty()) json.put(JSON_SCHEDULES, schedulesJSON());
        if (!conditions.isEmpty()) json.put(JSON_CONDITIONS, conditionsJSON());
        if (!properties.isEmpty()) json.put(JSON_PROPERTIES, propertiesJSON(showSecrets));
        return json;
    }

    @Override
    public Job fromJSON(JSONObject json) throws JSONException
    {
        // A missing name key throws from getString; text Name.parse cannot read gives null and is
        // rejected below.
        name = Name.parse(json.getString(JSON_NAME), null);
        if (name == null)
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_NAME, json.getString(JSON_NAME)));
        description = json.optString(JSON_DESCRIPTION, "");
        try
        {
            mode = Mode.valueOf(json.optString(JSON_MODE, Mode.ENABLED.name()).toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_MODE, json.getString(JSON_MODE)));
        }
        // Unknown zone IDs become GMT through TimeZone.getTimeZone rather than failing.
        timeZone = json.has(JSON_TIME_ZONE) ? TimeZone.getTimeZone(json.getString(JSON_TIME_ZONE)) : TimeZone.getDefault();
        calendar = json.has(JSON_CALENDAR) ? Name.parse(json.getString(JSON_CALENDAR), null) : null;
        output = json.has(JSON_OUTPUT) ? parseURL(json.getString(JSON_OUTPUT)) : null;
        // Each list is cleared before reading, so calling fromJSON on a used job replaces its
        // contents rather than appending.
        schedules.clear();
        JSONArray array = json.optJSONArray(JSON_SCHEDULES);
        for (int i = 0; array != null && i < array.length(); i++) addSchedule(Schedule.parseFromJSON(array.getJSONObject(i)));
        conditions.clear();
        array = json.optJSONArray(JSON_CONDITIONS);
        for (int i = 0; array != null && i < array.length(); i++) conditions.add(new Condition().fromJSON(array.getJSONObject(i)));
        properties.clear();
        array = json.optJSONArray(JSON_PROPERTIES);
        // Properties are appended directly rather than through setProperty, so repeated names in
        // the JSON all stay.
        for (int i = 0; array != null && i < array.length(); i++) properties.add(new Property().fromJSON(array.getJSONObject(i)));
        return this;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Job.Builder toProto()
    {
        return toProto(false);
    }

    /** The proto form; a summary leaves out schedules, conditions, properties and output. */
    public ProtoJob.Job.Builder toProto(boolean summary)
    {
        ProtoJob.Job.Builder builder = ProtoJob.Job.newBuilder();
        builder.setName(name.toProto());
        builder.setType(getType().toProto());
        if (!description.isEmpty()) builder.setDescription(description);
        // ENABLED is left out, matching the JSON form.
        if (mode != Mode.ENABLED) builder.setMode(mode.toProto());
        builder.setTimeZone(timeZone.getID());
        if (calendar != null) builder.setCalendar(calendar.toProto());
        if (status != null) builder.setStatus(status.toProto());
        // Summaries keep name, type, description, mode, zone, calendar and status, and drop output
        // and the three lists.
        if (!summary)
        {
            if (output != null) builder.setOutput(output.toString());
            for (Schedule s : schedules) builder.addSchedules(s.toProto());
            for (Condition c : conditions) builder.addConditions(c.toProto());
            for (Property p : properties) builder.addProperties(p.toProto());
        }
        return builder;
    }

    @Override
    public Job fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        readProto(ProtoJob.Job.parseFrom(data));
        return this;
    }

    private void readProto(ProtoJob.Job proto) throws InvalidProtocolBufferException
    {
        // An unset name reads back as ROOT.
        name = proto.hasName() ? new Name(proto.getName()) : Name.ROOT;
        description = proto.getDescription();
        // Read without a presence test, so an unset mode is left to Mode.fromProto.
        mode = Mode.fromProto(proto.getMode());
        timeZone = proto.hasTimeZone() ? TimeZone.getTimeZone(proto.getTimeZone()) : TimeZone.getDefault();
        calendar = proto.hasCalendar() ? new Name(proto.getCalendar()) : null;
        output = proto.hasOutput() ? parseURL(proto.getOutput()) : null;
        // The status is restored from proto, unlike JSON, which never carries it.
        status = proto.hasStatus() ? new Status().fromProto(proto.getStatus().toByteArray()) : null;
        schedules.clear();
        for (ProtoJob.Schedule s : proto.getSchedulesList()) addSchedule(Schedule.parseFromProto(s.toByteArray()));
        conditions.clear();
        for (ProtoJob.Condition c : proto.getConditionsList()) conditions.add(new Condition().fromProto(c.toByteArray()));
        properties.clear();
        for (com.melrelix.messaging.proto.ProtoProperty.Property p : proto.getPropertiesList()) properties.add(new Property().fromProto(p.toByteArray()));
    }

    @Override
    public String toString()
    {
        // The name's text alone stands for the job, for example in messages built from it.
        return name.toString();
    }
}
