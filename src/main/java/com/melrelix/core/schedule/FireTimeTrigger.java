/*
 * Quartz trigger whose fire times come from a serializable FireTimes function instead of a fixed
 * interval. The public getFireTimeAfter clamps the search to startTime and drops times past
 * endTime, and the private overload also skips times a Quartz Calendar excludes. Quartz calls
 * computeFirstFireTime once, then triggered after each firing, and may call updateAfterMisfire or
 * updateWithNewCalendar. Each of these stores its result in nextFireTime, and triggered also moves
 * the old value into previousFireTime. Builder lets TriggerBuilder create the trigger around the
 * same function.
 */
package com.melrelix.core.schedule;

import java.io.Serializable;
import java.util.Date;

import org.quartz.Calendar;
import org.quartz.ScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.spi.MutableTrigger;

/**
 * A Quartz trigger whose fire times come from a function (sun events, calendar events ...).
 * A missed fire time is skipped: the trigger moves on to the next one after now.
 */
public class FireTimeTrigger extends AbstractTrigger<FireTimeTrigger>
{
    private static final long serialVersionUID = 1L;

    /** The next fire time strictly after a time, or null if there is none. */
    public interface FireTimes extends Serializable
    {
        /**
         * Must return a time strictly after the argument, or null when none is left, which ends
         * the trigger.
         */
        Date getFireTimeAfter(Date after);
    }

    /**
     * Held with the trigger's own serialized state, which is why FireTimes extends Serializable.
     */
    private final FireTimes fireTimes;
    /**
     * Defaults to construction time; setStartTime replaces it.
     */
    private Date startTime = new Date();
    private Date endTime = null;
    private Date nextFireTime = null;
    private Date previousFireTime = null;

    public FireTimeTrigger(FireTimes fireTimes)
    {
        this.fireTimes = fireTimes;
    }

    @Override
    public Date getFireTimeAfter(Date after)
    {
        // A null time means search from now, which is the case for updateWithNewCalendar before
        // the first firing.
        if (after == null) after = new Date();
        // One millisecond before the start keeps a fire time exactly at the start, since the
        // function only returns times strictly after. With start 10:00:00.000 and after 09:00, the
        // search runs from 09:59:59.999, so 10:00 itself can be returned.
        if (after.before(startTime)) after = new Date(startTime.getTime() - 1);
        Date next = fireTimes.getFireTimeAfter(after);
        // The end time is inclusive: a fire time equal to endTime is kept, because after() is
        // false for equal times.
        return next == null || (endTime != null && next.after(endTime)) ? null : next;
    }

    private Date getFireTimeAfter(Date after, Calendar calendar)
    {
        // Each excluded candidate becomes the new search point, so the loop stops at the first
        // included time or when the function returns null.
        Date next = getFireTimeAfter(after);
        while (next != null && calendar != null && !calendar.isTimeIncluded(next.getTime())) next = getFireTimeAfter(next);
        return next;
    }

    @Override
    public void triggered(Calendar calendar)
    {
        // Must run before the next line overwrites nextFireTime.
        previousFireTime = nextFireTime;
        nextFireTime = getFireTimeAfter(nextFireTime, calendar);
    }

    @Override
    public Date computeFirstFireTime(Calendar calendar)
    {
        // Same one-millisecond step back as in getFireTimeAfter, so a fire time at the start
        // counts.
        nextFireTime = getFireTimeAfter(new Date(startTime.getTime() - 1), calendar);
        return nextFireTime;
    }

    @Override
    public void updateAfterMisfire(Calendar calendar)
    {
        // Every misfire instruction is handled the same way: the search restarts from now, so
        // missed times are skipped rather than fired late.
        nextFireTime = getFireTimeAfter(new Date(), calendar);
    }

    @Override
    public void updateWithNewCalendar(Calendar calendar, long misfireThreshold)
    {
        // Recomputes from the last fired time; a null previous time falls back to now.
        nextFireTime = getFireTimeAfter(previousFireTime, calendar);
    }

    @Override
    protected boolean validateMisfireInstruction(int instruction)
    {
        // Accepts only Trigger's generic policies: ignore (-1) and smart (0).
        return instruction >= MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY && instruction <= MISFIRE_INSTRUCTION_SMART_POLICY;
    }

    @Override
    public boolean mayFireAgain() { return nextFireTime != null; }
    @Override
    public Date getStartTime() { return startTime; }
    @Override
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    @Override
    public Date getEndTime() { return endTime; }
    @Override
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    @Override
    public Date getNextFireTime() { return nextFireTime; }
    @Override
    public void setNextFireTime(Date nextFireTime) { this.nextFireTime = nextFireTime; }
    @Override
    public Date getPreviousFireTime() { return previousFireTime; }
    @Override
    public void setPreviousFireTime(Date previousFireTime) { this.previousFireTime = previousFireTime; }
    @Override
    public Date getFinalFireTime() { return null; }

    @Override
    public ScheduleBuilder<FireTimeTrigger> getScheduleBuilder()
    {
        // Builds a new trigger sharing the function; start, end and fire times are not carried
        // over.
        return new Builder(fireTimes);
    }

    /** Builds a {@link FireTimeTrigger} for Quartz's TriggerBuilder. */
    public static class Builder extends ScheduleBuilder<FireTimeTrigger>
    {
        private final FireTimes fireTimes;

        public Builder(FireTimes fireTimes)
        {
            this.fireTimes = fireTimes;
        }

        @Override
        protected MutableTrigger build()
        {
            return new FireTimeTrigger(fireTimes);
        }
    }
}
