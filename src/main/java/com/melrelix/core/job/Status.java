package com.melrelix.core.job;

import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result status of a job
 */
public class Status implements Message<Status>, Comparable<Status>, JSON<Status> {
    static final Logger logger = LogUtils.getLogger(Status.class);
    private static final String MESSAGE_TAG = "status";

    public static final String JSON_NAME = "name";
    public static final String JSON_STATE = "state";
    public static final String JSON_RESULT = "result";
    public static final String JSON_VALUE = "value";
    public static final String JSON_TIMESTAMP = "timestamp";
    public static final String JSON_START_TIMESTAMP = "startTimestamp";
    public static final String JSON_MESSAGE = "message";
    public static final String JSON_HAS_OUTPUT = "hasOutput";
    public static final String JSON_OUTPUT = "output";
    public static final String JSON_TRIGGER = "trigger";

    public static final int DEFAULT_VALUE = -1;

    /**
     * Enumeration class for job state
     * <em>SCHEDULED</em> the job is scheduled to run
     * <em>WAITING</em> the job is waiting to be run
     * <em>STARTING</em> the job is starting (Active)
     * <em>RUNNING</em> the job is running (Active)
     * <em>STOPPING</em> the job is stopping (Active)
     * <em>STOPPED</em> the job has stopped
     * <em>KILLING</em> the job is being interrupted (Active)
     * <em>BYPASS</em> the job has been set to bypass
     * <em>DISABLED</em> the job has been set to disabled
     * <em>UNKNOWN</em> unknown state
     */
    public enum State {
        SCHEDULED("Scheduled"),
        WAITING("Waiting"),
        STARTING("Starting"),
        RUNNING("Running"),
        STOPPING("Stopping"),
        STOPPED("Stopped"),
        KILLING("Killing"),
        BYPASS("Bypass"),
        DISABLED("Disabled"),
        UNKNOWN("Unknown");

        private final String label;

        /**
         * stateMap converts between this enum and the protobuf state enum in both directions, with
         * UNKNOWN passed as this side's fallback.
         */
        protected static EnumMap<State,ProtoJob.Status.State> stateMap = new EnumMap<>(State.class, ProtoJob.Status.State.class, UNKNOWN, null);

        State(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Test if job is active
         *
         * @return true if active
         */
        public boolean isActive() {
            // Only these four states are active. SCHEDULED, WAITING, STOPPED, BYPASS, DISABLED and
            // UNKNOWN all count as inactive.
            return this == STARTING || this == RUNNING || this == STOPPING || this == KILLING;
        }

        public static State fromProto(ProtoJob.Status.State state) {
            return stateMap.getA(state);
        }

        public ProtoJob.Status.State toProto() {
            return stateMap.getB(this);
        }
    }

    /**
     * Enumeration class for job results
     * <em>SUCCESS</em> the job has completed normally
     * <em>ERROR</em> the job has completed abnormally
     * <em>MISSED</em> the job could not be run and was missed
     * <em>KILLED</em> the job has been killed (interrupted)
     * <em>EXCEPTION</em> job aborted with an exception
     * <em>FAILED</em> job failed
     * <em>UNKNOWN</em> unknown result
     */
    public enum Result {
        SUCCESS("Success"),
        ERROR("Error"),
        MISSED("Missed"),
        KILLED("Killed"),
        EXCEPTION("Exception"),
        FAILED("Failed"),
        UNKNOWN("Unknown");

        private final String label;

        protected static EnumMap<Result, ProtoJob.Status.Result> resultMap = new EnumMap<>(Result.class, ProtoJob.Status.Result.class, UNKNOWN, null);

        Result(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public static Result fromProto(ProtoJob.Status.Result result) {
            return resultMap.getA(result);
        }

        public ProtoJob.Status.Result toProto() {
            return resultMap.getB(this);
        }
    }

    private Name name;
    private State state;
    private Result result;
    private int value;
    private String message;
    private long timestamp;
    private long startTimestamp;
    private long nextExecution;
    private Trigger trigger;
    private boolean hasOutput;
    private Output output;

    /**
     * Construct default job state
     *
     */
    public Status() {
        // The no-arg form uses Name.ROOT, so compareTo and the serializers always have a name.
        name = Name.ROOT;
        state = State.STOPPED;
        result = Result.UNKNOWN;
        value = DEFAULT_VALUE;
        message = null;
        timestamp = System.currentTimeMillis();
        startTimestamp = timestamp;
        nextExecution = -1;
        trigger = null;
        hasOutput = false;
        output = null;
    }

    /**
     * Copies by a protobuf round trip, so the copy keeps exactly what toProto writes. An empty
     * message comes back null, a negative nextExecution comes back as -1, and output is dropped
     * while hasOutput is false.
     */
    protected Status(Status status) {
        // If the round trip fails, the error is logged and the name stays null. compareTo, toJSON
        // and toProto would then throw on this copy.
        name = null;
        state = State.STOPPED;
        result = Result.UNKNOWN;
        value = DEFAULT_VALUE;
        message = null;
        timestamp = System.currentTimeMillis();
        startTimestamp = timestamp;
        nextExecution = -1;
        trigger = null;
        hasOutput = false;
        output = null;
        try {
            fromProto(status.toProto().build().toByteArray());
        } catch (InvalidProtocolBufferException e) {
            Localise.logError(logger, "Unexpected exception - %1$s", e.getMessage());
        }
    }

    /**
     * Construct job state for given name
     *
     * @param name job name
     */
    public Status(Name name) {
        // ENABLED leaves the status STOPPED with result UNKNOWN and value -1. Passing STOPPED
        // through setState would instead give SUCCESS and 0.
        this(name, Job.Mode.ENABLED);
    }

    /**
     * Construct job state for given name and mode
     *
     * @param name job name
     * @param mode job mode
     */
    public Status(Name name, Job.Mode mode) {
        this.name = name;
        this.state = State.STOPPED;
        this.result = Result.UNKNOWN;
        this.value = DEFAULT_VALUE;
        this.message = null;
        this.timestamp = System.currentTimeMillis();
        this.startTimestamp = timestamp;
        this.nextExecution = -1;
        this.trigger = null;
        this.hasOutput = false;
        this.output = null;
        // BYPASS goes through setState, giving SUCCESS with value 0. DISABLED hits the default
        // branch of setState, so the result stays UNKNOWN.
        switch (mode) {
            case BYPASS: {
                setState(State.BYPASS);
                break;
            }
            case DISABLED: {
                setState(State.DISABLED);
                break;
            }
            case ENABLED: {
                break;
            }
        }
    }

    /**
     * Construct job state for given name and state
     *
     * @param name job name
     * @param state job state
     */
    public Status(Name name, State state) {
        this.name = name;
        this.state = State.STOPPED;
        this.result = Result.UNKNOWN;
        this.value = DEFAULT_VALUE;
        this.message = null;
        this.timestamp = System.currentTimeMillis();
        this.startTimestamp = timestamp;
        this.nextExecution = -1;
        this.trigger = null;
        this.hasOutput = false;
        this.output = null;
        // setState applies its side effects, so Status(name, STOPPED) yields SUCCESS and 0.
        // Status(name) yields UNKNOWN and -1.
        setState(state);
    }

    /**
     * Construct job state for given name and result
     *
     * @param name job name
     * @param result job state
     */
    public Status(Name name, Result result) {
        this.name = name;
        this.state = State.STOPPED;
        this.result = Result.UNKNOWN;
        this.value = DEFAULT_VALUE;
        this.message = null;
        this.timestamp = System.currentTimeMillis();
        this.startTimestamp = timestamp;
        this.nextExecution = -1;
        this.trigger = null;
        this.hasOutput = false;
        this.output = null;
        // The state stays STOPPED. An UNKNOWN result also clears the message, value and output.
        setResult(result);
    }

    /**
     * Construct job state for given name, state and result
     *
     * @param name job name
     * @param state job state
     * @param result job result
     */
    public Status(Name name, State state, Result result) {
        // Assigned directly, skipping the result and value rules of setState.
        this.name = name;
        this.state = state;
        this.result = result;
        this.value = DEFAULT_VALUE;
        this.message = null;
        this.timestamp = System.currentTimeMillis();
        this.startTimestamp = timestamp;
        this.nextExecution = -1;
        this.trigger = null;
        this.hasOutput = false;
        this.output = null;
    }

    /**
     * Construct job state
     *
     * @param name job name
     * @param state job state
     * @param result job result
     * @param value job return value
     * @param message status message
     */
    public Status(Name name, State state, Result result, int value, String message) {
        this.name = name;
        this.state = state;
        this.result = result;
        this.value = value;
        this.message = message;
        this.timestamp = System.currentTimeMillis();
        this.startTimestamp = timestamp;
        this.nextExecution = -1;
        this.trigger = null;
        this.hasOutput = false;
        this.output = null;
    }

    /**
     * Construct job state
     *
     * @param name job name
     * @param e exception
     */
    public Status(Name name, Exception e) {
        this.name = name;
        this.state = State.STOPPED;
        this.result = Result.EXCEPTION;
        this.value = DEFAULT_VALUE;
        this.message = null;
        this.timestamp = System.currentTimeMillis();
        this.startTimestamp = timestamp;
        this.nextExecution = -1;
        this.trigger = null;
        this.hasOutput = false;
        this.output = null;
        // A null exception throws here, because setException reads its message.
        setException(e);
    }

    public Name getName() {
        return name;
    }

    /**
     * Is the job active i.e. starting, running, stopping or being killed
     *
     * @return true if job is in an active state
     */
    public boolean isActive() {
        return state.isActive();
    }

    /**
     * Is the job inactive i.e. not running
     *
     * @return true if job is in an inactive state
     */
    public boolean isInactive() {
        return !isActive();
    }

    /**
     * Set status
     *
     * @param state job state
     * @param result job result
     * @param value job return value
     * @param message status message
     * @return status object
     */
    public Status set(State state, Result result, int value, String message) {
        // Plain assignment: none of the setState side effects apply. Output, trigger and
        // timestamps are left as they were.
        this.state = state;
        this.result = result;
        this.value = value;
        this.message = message;
        return this;
    }

    public State getState() {
        return state;
    }

    /**
     * Set state
     *
     * @param state job state
     * @return status object
     */
    public Status setState(State state) {
        this.state = state;
        // Order matters. Calling setState(STOPPED) or setState(BYPASS) after setting a result
        // overwrites it with SUCCESS and 0. Every state not listed resets the result to UNKNOWN
        // and clears the message, value and output.
        switch (state) {
            case SCHEDULED:
            case WAITING: {
                break;
            }
            case STOPPED:
            case BYPASS: {
                value = 0;
                result = Result.SUCCESS;
                break;
            }
            default: {
                setResult(Result.UNKNOWN);
                break;
            }
        }
        return this;
    }


    /**
     * Set mode
     *
     * @param mode job mode
     * @return status object
     */
    public Status setMode(Job.Mode mode) {
        // An active job keeps its state. ENABLED changes nothing, so it does not move a job out of
        // BYPASS or DISABLED. The result is left untouched because state is assigned directly.
        if (isInactive()) {
            switch (mode) {
                case BYPASS: {
                    state = State.BYPASS;
                    nextExecution = -1;
                    break;
                }
                case DISABLED: {
                    state = State.DISABLED;
                    nextExecution = -1;
                    break;
                }
                case ENABLED: {
                    break;
                }
            }
        }
        return this;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Set result
     *
     * @param result job result
     */
    public Status setResult(Result result) {
        this.result = result;
        // Clearing on UNKNOWN keeps an unknown result from carrying an old message, value or
        // output. The trigger and timestamps are kept.
        if (result == Result.UNKNOWN) {
            message = null;
            value = DEFAULT_VALUE;
            hasOutput = false;
            output = null;
        }
        return this;
    }

    public int getExitValue() {
        return value;
    }

    /**
     * Set exit value
     * <P>A <em>SUCCESS</em> result is set if value is 0
     *
     * @param value job return value
     * @return status object
     */
    public Status setExitValue(int value) {
        // 0 gives SUCCESS. Any other value, for example 3, gives ERROR.
        return setExitValue(value, value == 0);
    }

    /**
     * Set exit value and status success
     *
     * @param value job return value
     * @param success true if result successful
     * @return status object
     */
    public Status setExitValue(int value, boolean success) {
        // The empty message is left out of JSON and protobuf, and becomes null after a protobuf
        // round trip.
        return setExitValue(value, success, "");
    }

    /**
     * Set exit value and status success
     *
     * @param value job return value
     * @param success true if result successful
     * @param message status message
     * @return status object
     */
    public Status setExitValue(int value, boolean success, String message) {
        // Forces STOPPED whatever the previous state was. Output is not touched.
        state = State.STOPPED;
        result = success ? Result.SUCCESS :Result.ERROR;
        this.value = value;
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Set status message
     *
     * @param message string message
     * @return status object
     */
    public Status setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Does the status have associated output
     *
     * @return true if job has output
     */
    public boolean hasOutput() {
        return hasOutput;
    }

    public Output getOutput() {
        return output;
    }

    /**
     * Set output
     *
     * @return status object
     */
    public Status setOutput(Output output) {
        // Null or empty output is stored as null with hasOutput false, so the flag only claims
        // output that has content.
        boolean hasOutput = output != null && !output.isEmpty();
        return setOutput(hasOutput ? output : null, hasOutput);
    }

    /**
     * Set output
     *
     * @param hasOutput job has output
     * @return status object
     */
    public Status setOutput(Output output, boolean hasOutput) {
        // No consistency check here. hasOutput may be true with a null output, and the serializers
        // then send only the flag.
        this.output = output;
        this.hasOutput = hasOutput;
        return this;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public Status setTrigger(Trigger trigger) {
        this.trigger = trigger;
        return this;
    }

    /**
     * Does the status have an associated trigger
     *
     * @return true if an associated trigger definition
     */
    public boolean hasTrigger() {
        return trigger != null;
    }

    /**
     * Set exception
     *
     * @param exception job exception
     * @return status object
     */
    public Status setException(Exception exception) {
        // A null exception throws a NullPointerException here.
        state = State.STOPPED;
        result = Result.EXCEPTION;
        message = exception.getMessage();
        // Falls back to the simple class name so an exception status never has an empty message.
        if (StringUtils.isNullOrEmpty(message)) message = exception.getClass().getSimpleName();
        if (exception instanceof ServiceException) {
            String description = ((ServiceException) exception).getDescription();
            if (description != null && !description.trim().isEmpty()) {
                // The description is split on "\n" only, so "a\nb" becomes two lines and any "\r"
                // stays on its line.
                setOutput(new Output.Builder().addLines(description.split("\\n")).build());
            }
        }
        // Output built from the exception is used only when there is no non-empty output yet. A
        // non-empty ServiceException description takes precedence.
        if (output == null || output.isEmpty()) {
            setOutput(new Output(exception));
        }
        return this;
    }

    /**
     * Get next scheduled execution
     *
     * @return next scheduled date/time
     */
    public long getNextExecution() {
        return nextExecution;
    }


    /**
     * Set next execution timestamp. A value of -1 indicates no scheduled next execution
     *
     * @param dateTime next execution date/time
     * @return status object
     */
    public Status setNextExecution(Date dateTime) {
        // A null date means no next execution and is stored as -1.
        nextExecution = dateTime != null ? dateTime.getTime() : -1;
        return this;
    }

    /**
     * Set next execution timestamp. A value of -1 indicates no scheduled next execution
     *
     * @param timestamp next execution date/time timestamp
     * @return status object
     */
    public Status setNextExecution(long timestamp){
        // Any value is accepted, but toProto sends only values >= 0. A negative value arrives as
        // -1 after a protobuf round trip.
        nextExecution = timestamp;
        return this;
    }

    /**
     * Get job timestamp
     *
     * @return the job timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Set the job timestamp to given value
     *
     * @param value the timestamp milliseconds since January 1, 1970,
     */
    public Status setTimestamp(long value) {
        return setTimestamp(value, false);
    }

    /**
     * Set the job timestamp to given value and optionally start time also
     *
     * @param value the timestamp milliseconds since January 1, 1970,
     * @param resetStartTimestamp if true set start time
     */
    public Status setTimestamp(long value, boolean resetStartTimestamp) {
        timestamp = value;
        // The start time moves only when asked, so getRunTime keeps measuring from the first
        // status in the sequence.
        if (resetStartTimestamp) startTimestamp = timestamp;
        return this;
    }

    /**
     * Update the job timestamp to current system time
     */
    public Status updateTimestamp() {
        return updateTimestamp(false);
    }

    /**
     * Update the job timestamp to current system time and optionally reset job start time
     *
     * @param resetStartTimestamp if true set start time
     */
    public Status updateTimestamp(boolean resetStartTimestamp) {
        timestamp = System.currentTimeMillis();
        if (resetStartTimestamp) startTimestamp = timestamp;
        return this;
    }

    /**
     * Get job status timestamp
     *
     * @return the job timestamp of first job status in processing sequence
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * Set the job start timestamp to given value
     *
     * @param value the timestamp milliseconds since January 1, 1970,
     */
    public Status setStartTimestamp(long value) {
        startTimestamp = value;
        return this;
    }

    /**
     * Get run time in milliseconds
     *
     * @return runtime in milliseconds
     */
    public long getRunTime() {
        // Example: a start of 1000 and a timestamp of 4500 give 3500 ms. The result is negative if
        // the start is set later than the timestamp.
        return timestamp - startTimestamp;
    }

    @Override
    public String toString() {
        List<String> l = new ArrayList<>();
        // Examples: an active job gives just "running". STOPPED, ERROR, 3 and "boom" give "stopped
        // error 3 boom".
        l.add(state.toString().toLowerCase());
        if (isInactive()) {
            l.add(result.toString().toLowerCase());
            // The exit value is shown only for SUCCESS and ERROR.
            if (result == Result.SUCCESS || result == Result.ERROR) l.add(Integer.toString(value));
            if (result != Result.UNKNOWN && message != null) l.add(message);
        }
        return StringUtils.join(" ", l);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Status)) return false;
        // Equality uses only name, state and result. Value, message, output and timestamps are
        // ignored.
        return compareTo((Status) obj) == 0;
    }

    @Override
    public int compareTo(Status that) {
        if (this == that) return 0;
        // Requires non-null names on both sides. Statuses order by name, then state, then result
        // in enum declaration order.
        int i = this.name.compareTo(that.name);
        if (i != 0) return i;
        i = this.state.compareTo(that.state);
        if (i != 0) return i;
        return this.result.compareTo(that.result);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares, so equal statuses always share a hash. The name
        // is left out, so statuses with different names can collide.
        return state.hashCode() + result.hashCode();
    }

    @Override
    public Status fromJSON(JSONObject json) throws JSONException {
        // name, state, result, value and timestamp are required. A missing key throws a
        // JSONException from the getter.
        try {
            name = new Name(json.getString(JSON_NAME));
        } catch (URISyntaxException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_NAME, json.get(JSON_NAME).toString(), e.getMessage()));
        }
        try {
            // State and result names are upper-cased before lookup, so "running" matches RUNNING.
            // A label that is not a constant name, such as "bypassed", is rejected.
            state = State.valueOf(json.getString(JSON_STATE).toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_STATE, json.get(JSON_STATE).toString()));
        }
        try {
            result = Result.valueOf(json.getString(JSON_RESULT).toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_RESULT, json.get(JSON_RESULT).toString()));
        }
        value = json.getInt(JSON_VALUE);
        timestamp = json.getLong(JSON_TIMESTAMP);
        // A missing start timestamp defaults to timestamp, giving a run time of 0.
        startTimestamp = json.has(JSON_START_TIMESTAMP) ? json.getLong(JSON_START_TIMESTAMP) : timestamp;
        message = json.has(JSON_MESSAGE) ?  json.getString(JSON_MESSAGE) : null;
        hasOutput = json.has(JSON_HAS_OUTPUT) ? json.getBoolean(JSON_HAS_OUTPUT) : false;
        output = json.has(JSON_OUTPUT) ?  new Output().fromJSON(json.getJSONObject(JSON_OUTPUT)) : null;
        // nextExecution is neither read nor written in JSON, so it keeps whatever value it had
        // before.
        trigger = json.has(JSON_TRIGGER) ?  new Trigger(json.getString(JSON_TRIGGER)) : null;
        return this;
    }

    @Override
    public JSONObject toJSON() {
        return toJSON(true);
    }

    public JSONObject toJSON(boolean includeOutput) {
        JSONObject json = new JSONObject();
        // Throws if name is null.
        json.put(JSON_NAME, name.toString());
        json.put(JSON_STATE, state);
        json.put(JSON_RESULT, result);
        json.put(JSON_VALUE, value);
        json.put(JSON_TIMESTAMP, timestamp);
        json.put(JSON_START_TIMESTAMP, startTimestamp);
        if (!StringUtils.isNullOrEmpty(message)) json.put(JSON_MESSAGE, message);
        // The flag is written only when true. toJSON(false) sends the flag without the output
        // body, so a reader can tell output exists without receiving it.
        if (hasOutput) {
            json.put(JSON_HAS_OUTPUT, hasOutput);
            if (includeOutput && output != null) json.put(JSON_OUTPUT, output.toJSON());
        }
        if (trigger != null) json.put(JSON_TRIGGER, trigger.toString());
        return json;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Status.Builder toProto() {
        ProtoJob.Status.Builder builder = ProtoJob.Status.newBuilder();
        builder.setName(name.toProto());
        // UNKNOWN, DEFAULT_VALUE, an empty message and a start time equal to the timestamp are all
        // left out. fromProto restores exactly these defaults when a field is absent.
        if (state != State.UNKNOWN) builder.setState(state.toProto());
        if (result != Result.UNKNOWN) builder.setResult(result.toProto());
        if (value != DEFAULT_VALUE) builder.setValue(value);
        if (message != null && message.length() > 0) builder.setMessage(message);
        builder.setTimestamp(timestamp);
        if (startTimestamp != timestamp) builder.setStartTimestamp(startTimestamp);
        // Negative values mean there is no next execution, and fromProto restores -1 when the
        // field is absent.
        if (nextExecution >= 0) builder.setNextExecution(nextExecution);
        if (hasOutput) {
            builder.setHasOutput(true);
            if (output != null) builder.setOutput(output.toProto());
        }
        if (trigger != null) builder.setTrigger(trigger.toProto());
        return builder;
    }

    @Override
    public Status fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.Status proto = ProtoJob.Status.parseFrom(data);
        name = new Name(proto.getName());
        state = proto.hasState() ? State.fromProto(proto.getState()) : State.UNKNOWN;
        result = proto.hasResult() ?  Result.fromProto(proto.getResult()) : Result.UNKNOWN;
        value = proto.hasValue() ? proto.getValue() : DEFAULT_VALUE;
        message = proto.hasMessage() ? proto.getMessage() : null;
        timestamp = proto.getTimestamp();
        startTimestamp = proto.hasStartTimestamp() ? proto.getStartTimestamp() : timestamp;
        nextExecution = proto.hasNextExecution() ? proto.getNextExecution() : -1;
        // The flag is taken on its own, so hasOutput can be true while output is null, as after
        // toJSON(false) or a summary.
        hasOutput = proto.getHasOutput();
        output = proto.hasOutput() ? new Output().fromProto(proto.getOutput().toByteArray()) : null;
        trigger = proto.hasTrigger() ? new Trigger().fromProto(proto.getTrigger().toByteArray()) : null;
        return this;
    }

    /**
     * Sort the supplied status list in ascending timestamp order
     *
     * @param statuses status list to sort
     * @return sorted status list
     */
    public static List<Status> sortByTimestamp(List<Status> statuses) {
        // Sorts the given list in place and returns it. Collections.sort is stable, so equal
        // timestamps keep their prior order.
        Collections.sort(statuses, (s1, s2) -> {
            long i = s1.timestamp - s2.timestamp;
            if (i < 0) return -1;
            if (i > 0) return 1;
            return 0;
        });
        return statuses;
    }


    /**
     * Sort the supplied status list in ascending start timestamp order. If start time is the same
     * the job status list is sorted by timestamp order.
     *
     * @param statuses status list to sort
     * @return sorted status list
     */
    public static List<Status> sortByStartTimestamp(List<Status> statuses) {
        // Ties on start time fall back to timestamp. Full ties keep their prior order because the
        // sort is stable.
        Collections.sort(statuses, (s1, s2) -> {
            long i = s1.startTimestamp - s2.startTimestamp;
            if (i < 0) return -1;
            if (i > 0) return 1;
            i = s1.timestamp - s2.timestamp;
            if (i < 0) return -1;
            if (i > 0) return 1;
            return 0;
        });
        return statuses;
    }

    /**
     * Status Filter Class
     */
    public static class Filter {
        /**
         * The empty flag is set by any add, even a duplicate, and cleared only by reset. An empty
         * filter matches everything.
         */
        private boolean empty = true;
        private Set<Result> resultFilters = new HashSet<>();
        private Set<State> stateFilters = new HashSet<>();

        /**
         * Default constructor
         */
        public Filter() {
        }

        /**
         * Construct filter from string values
         *
         * @param values string state or result names, or one of failed,active,inactive
         */
        public Filter(Collection<String> values) {
            add(values);
        }

        /**
         * Add string values to filter
         *
         * @param values string state or result names, or one of failed,active,inactive
         * @return status filter
         */
        public Filter add(Collection<String> values) {
            for (String value : values) {
                add(value);
            }
            return this;
        }

        /**
         * Add string value to filter
         *
         * @param value string state or result name, or one of failed,active,inactive
         * @return status filter
         */
        public Filter add(String value) {
            // Matching is case-insensitive, and a null value throws. From a collection, a bad
            // value throws after the earlier values have already been added.
            switch (value.toLowerCase()) {
                case "scheduled":
                    add(Status.State.SCHEDULED);
                    break;
                case "waiting":
                    add(Status.State.WAITING);
                    break;
                case "starting":
                    add(Status.State.STARTING);
                    break;
                case "running":
                    add(Status.State.RUNNING);
                    break;
                case "stopped":
                    add(Status.State.STOPPED);
                    break;
                case "stopping":
                    add(Status.State.STOPPING);
                    break;
                case "killing":
                    add(Status.State.KILLING);
                    break;
                // The string is "bypassed", not the state name "bypass".
                case "bypassed":
                    add(Status.State.BYPASS);
                    break;
                case "disabled":
                    add(Status.State.DISABLED);
                    break;
                case "success":
                    add(Status.Result.SUCCESS);
                    break;
                case "error":
                    add(Status.Result.ERROR);
                    break;
                case "missed":
                    add(Status.Result.MISSED);
                    break;
                case "killed":
                    add(Status.Result.KILLED);
                    break;
                case "exception":
                    add(Status.Result.EXCEPTION);
                    break;
                // "failed" expands to ERROR, MISSED, KILLED and EXCEPTION. It does not select the
                // FAILED result, and no string does.
                case "failed":
                    add(Status.Result.ERROR);
                    add(Status.Result.MISSED);
                    add(Status.Result.KILLED);
                    add(Status.Result.EXCEPTION);
                    break;
                case "active":
                    add(Status.State.STARTING);
                    add(Status.State.RUNNING);
                    add(Status.State.STOPPING);
                    add(Status.State.KILLING);
                    break;
                // Covers every inactive state, including UNKNOWN. "unknown" on its own is rejected
                // by the default branch.
                case "inactive":
                    add(Status.State.STOPPED);
                    add(Status.State.SCHEDULED);
                    add(Status.State.WAITING);
                    add(Status.State.STOPPED);
                    add(Status.State.BYPASS);
                    add(Status.State.DISABLED);
                    add(Status.State.UNKNOWN);
                    break;
                default:
                    throw new IllegalArgumentException(Localise.format("unknown status %s", value));
            }
            return this;
        }

        /**
         * Add result to filter
         *
         * @param result job result
         */
        public Filter add(Status.Result result) {
            resultFilters.add(result);
            empty = false;
            return this;
        }

        /**
         * Add state to filter
         *
         * @param state job state
         */
        public Filter add(Status.State state) {
            stateFilters.add(state);
            empty = false;
            return this;
        }

        /**
         * These are the live sets. Adding to them directly does not clear the empty flag, so
         * matches would still accept everything.
         */
        public Set<Status.Result> getResultFilters() {
            return resultFilters;
        }

        public Set<Status.State> getStateFilters() {
            return stateFilters;
        }

        /**
         * Is the filter empty (i.e. no filters set)
         *
         * @return true if the filter is empty
         */
        public boolean isEmpty() {
            return empty;
        }

        /**
         * Reset the status filter
         */
        public void reset() {
            resultFilters.clear();
            stateFilters.clear();
            empty = true;
        }

        /**
         * Does the job status match current filter
         *
         * @return true if job executed match the status filter
         */
        public boolean matches(Status status) {
            // A status matches on its state, or on its result if it is inactive. Active statuses
            // are skipped for results because setState resets their result to UNKNOWN. Example:
            // "success" matches STOPPED/SUCCESS but never RUNNING.
            if (empty) return true;
            if (stateFilters.contains(status.getState())) return true;
            if (status.isInactive() && resultFilters.contains(status.getResult())) return true;
            return false;
        }
    }
}
