package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A schedulable trigger job that completes after an optional delay
 */
public class TriggerJob extends Job {
    /**
     * The hashCode of this literal is the message type id. Any change to the text changes the id
     * that peers expect.
     */
    private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.TriggerJob".hashCode();
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE);
    public static final String JSON_DELAY = "delay";

    /**
     * Shared by all instances and keyed by job name, so at most one run is recorded per name. An
     * entry means a START is still in flight. Guarded by its own lock.
     */
    private static final Map<Name, Future> activeTriggers = new HashMap<>();

    /**
     * A zero delay makes START finish as soon as the task runs.
     */
    private Period delay = new Period(0, Period.Unit.SECOND);

    /**
     * Construct a default trigger job object
     *
     */
    public TriggerJob() {
        init();
    }

    /**
     * Construct a trigger from passed job
     *
     * @param job job to construct from
     */
    public TriggerJob(Job job) {
        super(job);
        // Properties from the source job are dropped. The delay is copied only from another
        // TriggerJob, otherwise it stays at zero seconds.
        clearProperties();
        init();
        if (job instanceof TriggerJob) {
            delay = ((TriggerJob) job).delay.duplicate();
        }
    }

    /**
     * Construct a named trigger job object
     *
     * @param name trigger name
     */
    public TriggerJob(Name name) {
        super(name);
        init();
    }

    /**
     * Set job property defaults, including the delay if not already set
     *
     * @param defaults property defaults
     */
    @Override
    public void setDefaults(PropertyDefaults defaults) {
        if (defaults != null) {
            super.setDefaults(defaults);
            // The template delay applies only once delay has been set to null, since the field
            // starts at zero seconds. An invalid template is logged and leaves delay null.
            if (delay == null) {
                String s = defaults.getTemplateValue(JSON_DELAY);
                if (!StringUtils.isNullOrEmpty(s)) {
                    try {
                        delay = new Period(s);
                    } catch (Exception e) {
                        Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_DELAY, s, e.getMessage());
                    }
                }
            }
        }
    }

    private void init() {
        addAction(Action.START);
        addAction(Action.KILL);
    }

    @Override
    public Type getType() {
        return Type.TRIGGER;
    }

    @Override
    public Property.Type getDefaultPropertyType() {
        return Property.Type.VARIABLE;
    }

    @Override
    public List<Property.Type> getPropertyTypes() {
        return propertyTypes;
    }

    @Override
    public boolean isEchoJob() {
        return false;
    }

    public Period getDelay() {
        return delay;
    }

    /**
     * Set the trigger job delay
     *
     * @param delay job delay
     * @return trigger job
     */
    public TriggerJob setDelay(Period delay) {
        this.delay = delay;
        return this;
    }

    @Override
    public void execute(Job.Action action, long startTimestamp, Trigger trigger, Status triggerStatus) {
        Name name = getName();
        if (action == Action.START) {
            // A second START for the same name while one is running reports MISSED instead of
            // starting another run. A finished run counts as not running. The lock keeps the
            // check and the recording of a run together, and a run's own removal waits for it.
            synchronized (activeTriggers) {
                Future active = activeTriggers.get(name);
                if (active == null || active.isDone()) {
                    // The RUNNING status is set when the run is accepted, so watchers see the job as
                    // active from then until the run ends.
                    setStatus(new Status(name, Status.State.RUNNING));
                    Future task = ThreadUtils.submit(() -> {
                        long sleep = delay.getMilliseconds();
                        if (sleep > 0) {
                            try {
                                Thread.sleep(sleep);
                                // Reports STOPPED, SUCCESS and 0. An interrupt skips this because KILL
                                // reports KILLED itself.
                                setStatus(new Status(name, Status.Result.SUCCESS).setExitValue(0));
                            } catch (InterruptedException e) {
                                Localise.logDebug(logger, "Job %s killed", name);
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            setStatus(new Status(name, Status.Result.SUCCESS).setExitValue(0));
                        }
                        // Reached after success or interrupt, which lets the next START run. A
                        // killed run leaves the entry alone: KILL has removed it, and it may since
                        // hold a new run.
                        synchronized (activeTriggers) {
                            if (!Thread.interrupted()) {
                                activeTriggers.remove(name);
                            }
                        }
                    });
                    activeTriggers.put(name, task);
                } else {
                    // The missed firing keeps the RUNNING state, so it does not hide the run.
                    setStatus(new Status(name, Status.State.RUNNING, Status.Result.MISSED));
                    Localise.logWarn(logger, "Job %s is already running", name);
                }
            }
        } else if (action == Action.KILL) {
            synchronized (activeTriggers) {
                Future task = activeTriggers.get(name);
                if (task != null) {
                    // cancel(true) interrupts the sleep. It returns false once the task has finished,
                    // and then only an error is logged.
                    if (task.cancel(true)) {
                        activeTriggers.remove(name);
                        setStatus(new Status(name, Status.Result.KILLED));
                    } else {
                        Localise.logError(logger, "Could not interrupt %s", name);
                    }
                } else {
                    // STOPPED goes through setState, so an idle kill reports SUCCESS with value 0.
                    setStatus(new Status(name, Status.State.STOPPED));
                    Localise.logWarn(logger, "Job %s is not running", name);
                }
            }
        } else {
            Localise.logError(logger, "Unsupported action %s", action);
        }
    }

    @Override
    public JSONObject diff(Job that, boolean showSecrets) {
        JSONObject diffs = super.diff(that, showSecrets);
        if (that instanceof TriggerJob) {
            // Delays are compared as upper-cased text, so case-only differences are not reported.
            // A null delay on either side is handled.
            JSONArray diff = Diff.diff(delay != null ? delay.toString().toUpperCase() : null,
                ((TriggerJob)that).delay != null ? ((TriggerJob)that).delay.toString().toUpperCase() : null);
            if (diff.length() > 0) diffs.put(JSON_DELAY, diff);
        }
        return diffs;
    }

    @Override
    public JSONObject toJSON(boolean showSecrets) {
        JSONObject json = super.toJSON(showSecrets);
        // A zero delay is omitted. fromJSON then keeps the existing delay, which is zero seconds
        // for a new object.
        if (delay.getValue() != 0) json.put(JSON_DELAY, delay.toString(true));
        return json;
    }

    @Override
    public TriggerJob fromJSON(JSONObject json) {
        super.fromJSON(json);
        if (json.has(JSON_DELAY)) {
            try {
                // Period.Unit.HOUR is passed as the unit. A malformed value becomes a
                // JSONException that quotes the raw text.
                delay = new Period(json.getString(JSON_DELAY), Period.Unit.HOUR);
            } catch (IllegalArgumentException e) {
                throw new JSONException(Localise.format("Invalid %1$s - %2$s", JSON_DELAY, json.getString(JSON_DELAY)));
            }
        }
        return this;
    }

    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    @Override
    public ProtoJob.Job.Builder toProto(boolean summary) {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
        ProtoJob.TriggerJob.Builder builder = ProtoJob.TriggerJob.newBuilder();
        // Summaries leave the delay out, and fromProto then resets it to zero seconds.
        if (!summary) builder.setDelay(delay.toProto());
        baseBuilder.setTriggerExt(builder);
        return baseBuilder;
    }

    @Override
    public TriggerJob fromProto(byte[] data) throws InvalidProtocolBufferException {
        // The extension is read from the same bytes the base class parses next.
        ProtoJob.TriggerJob proto = ProtoJob.Job.parseFrom(data).getTriggerExt();
        super.fromProto(data);
        delay = proto.hasDelay() ? new Period().fromProto(proto.getDelay().toByteArray()) : new Period(0, Period.Unit.SECOND);
        return this;
    }
}
