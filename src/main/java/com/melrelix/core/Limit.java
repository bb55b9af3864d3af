/*
 * Carries licence usage counts beside their maxima, built either from a License plus counts or
 * from a protobuf message, and sent on as one. A maximum of zero or less means that resource has
 * no limit, which hasLimits and formatHtml both rely on.
 */
package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoSecurity;

import java.io.Serializable;

/**
 * The use of the licence limits: calendars, jobs and job executions since the executions epoch,
 * each with its maximum (0 for none).
 */
public class Limit implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int calendars;
    private int maxCalendars;
    private int jobs;
    private int maxJobs;
    private int executions;
    private int maxExecutions;
    /**
     * Start of the window in which executions were counted, kept as given; this class neither
     * checks nor resets the count against it.
     */
    private long executionsEpoch;

    /**
     * Leaves every field zero, so hasLimits is false until fromProto fills it in.
     */
    public Limit()
    {
    }

    /**
     * Copies the maxima out of the licence at construction, so a later change to the licence is
     * not seen by this object.
     */
    public Limit(License license, int calendars, int jobs, int executions, long executionsEpoch)
    {
        this.calendars = calendars;
        this.maxCalendars = license.getMaxCalendars();
        this.jobs = jobs;
        this.maxJobs = license.getMaxJobs();
        this.executions = executions;
        this.maxExecutions = license.getMaxExecutions();
        this.executionsEpoch = executionsEpoch;
    }

    public int getCalendars()
    {
        return this.calendars;
    }

    public int getMaxCalendars()
    {
        return this.maxCalendars;
    }

    public int getJobs()
    {
        return this.jobs;
    }

    public int getMaxJobs()
    {
        return this.maxJobs;
    }

    public int getExecutions()
    {
        return this.executions;
    }

    public int getMaxExecutions()
    {
        return this.maxExecutions;
    }

    public long getExecutionsEpoch()
    {
        return this.executionsEpoch;
    }

    /**
     * Returns true if any maximum applies.
     */
    public boolean hasLimits()
    {
        return this.maxCalendars > 0 || this.maxJobs > 0 || this.maxExecutions > 0;
    }

    /**
     * Returns "value / max" as one HTML element, styled as an error once the value reaches the
     * maximum; a maximum of 0 or less shows the value alone.
     */
    public static String formatHtml(int value, int max)
    {
        // Examples: (5, 0) gives "<span>5</span>"; (100, 100) gives the error span with "100 /
        // 100", as does any value above the maximum.
        if (max <= 0)
            return "<span>" + value + "</span>";
        return (value >= max ? "<span class=\"bc-error\">" : "<span>") + value + " / " + max + "</span>";
    }

    public ProtoSecurity.Limit.Builder toProto()
    {
        return ProtoSecurity.Limit.newBuilder()
            .setCalendars(this.calendars).setMaxCalendars(this.maxCalendars)
            .setJobs(this.jobs).setMaxJobs(this.maxJobs)
            .setExecutions(this.executions).setMaxExecutions(this.maxExecutions)
            .setExecutionsEpoch(this.executionsEpoch);
    }

    /**
     * Overwrites every field and returns this, so new Limit().fromProto(p) reads a message in one
     * expression.
     */
    public Limit fromProto(ProtoSecurity.Limit proto)
    {
        this.calendars = proto.getCalendars();
        this.maxCalendars = proto.getMaxCalendars();
        this.jobs = proto.getJobs();
        this.maxJobs = proto.getMaxJobs();
        this.executions = proto.getExecutions();
        this.maxExecutions = proto.getMaxExecutions();
        this.executionsEpoch = proto.getExecutionsEpoch();
        return this;
    }
}
