package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.server.PersistManager;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.fortuna.ical4j.model.CalendarException;

import org.apache.logging.log4j.Logger;

/**
 * This is used for admin calendar updater.
 */
public class CalendarUpdateJob extends Job
{
    /** The job log. */
    static final Logger logger = LogUtils.getLogger(CalendarUpdateJob.class);
    /** The message type. */
    public static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.CalendarUpdateJob".hashCode();

    /** The job property types. */
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE);

    /** The name of the job. */
    public static final Name NAME = Name.parse("/admin/updaters/calendar");
    /** The job description. */
    public static final String DESCRIPTION = "iCalendar calendar updater";
    /** The running update task. */
    private static volatile Future task = null;

    /**
     * Creates the calendar update job.
     */
    public CalendarUpdateJob()
    {
        // The schedule period is read from "melrelix.calendar.update"; that config must hold a
        // Period or the cast fails.
        super(NAME);
        
        this.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.setDescription(DESCRIPTION);
        this.addAction(Action.START);
        this.addAction(Action.KILL);
        this.addSchedule(new RepeatSchedule((Period) Configs.get("melrelix.calendar.update")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        return Type.CALENDAR_UPDATE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Property.Type getDefaultPropertyType()
    {
        return Property.Type.DEFAULT;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Property.Type> getPropertyTypes()
    {
        return propertyTypes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEchoJob()
    {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void execute(final Action action, final long timestamp, Trigger trigger, Status triggerStatus)
    {
        Name jobName = this.getName();
        
        if (action == Action.START)
        {
            // task is static, so only one update runs per JVM across all instances. A second START
            // while one is running reports ERROR. A finished task counts as not running, even if
            // it ended before it was stored or by an exception.
            if (task != null && !task.isDone())
            {
                this.setStatus(new Status(jobName, Status.Result.ERROR).setMessage(Localise.format("Job %s already running", jobName)));
                return;
            }
            
            // Returns as soon as the task is submitted; all status changes after this happen on
            // the worker thread.
            Future[] self = new Future[1];
            task = self[0] = ThreadUtils.submit(() ->
            {
                this.setStatus(new Status(jobName, Status.State.RUNNING));
                
                CalendarUpdateException updateException = new CalendarUpdateException();
                int updateCount = 0;
                
                try
                {
                    IExecutorService executor = hazelcast.getExecutorService("CalendarUpdateJob");
                    
                    // The updater runs on every cluster member. Each member touches only the entries
                    // it owns locally, so each calendar is updated once.
                    for (Future<Integer> future : executor.submitToAllMembers(new ICalendarUpdater()).values())
                    {
                        try 
                        {
                            // Blocks until that member finishes; the members' counts are summed.
                            updateCount += future.get();
                        } 
                        catch (ExecutionException e) 
                        {
                            // The cause is a Throwable, so add(Throwable) merges a member's
                            // CalendarUpdateException lines without repeating its header.
                            updateException.add(e.getCause());
                        }
                        catch (Exception e) 
                        {
                            Localise.logError(logger, "Unexpected exception updating icalendars - %s", e.getMessage());
                            updateException.add(e);
                        }
                    }
                }
                catch (RuntimeException e)
                {
                    // A failure before the members' results, such as no cluster, ends the run as
                    // an error too.
                    Localise.logError(logger, e, "Unexpected exception updating icalendars - %s", e.getMessage());
                    updateException.add(e);
                }
                
                Localise.logDebug(logger, "Updated %d icalendars", updateCount);
                
                // A killed run has been reported KILLED, not as the error its interrupt gives.
                if (task != self[0])
                    return;
                
                if (updateException.isEmpty())
                    this.setStatus(new Status(jobName, Status.Result.SUCCESS).setExitValue(0));
                else 
                    this.setStatus(new Status(jobName, updateException));
                
                // Cleared on completion so the next START can run. A killed run leaves it, as KILL
                // has cleared it and it may by then hold a new run.
                if (task == self[0])
                    task = null;
            });
        }
        else if (action == Action.KILL)
        {
            if (task != null)
            {
                // cancel(true) interrupts the worker. Only a successful cancel clears the task and
                // reports KILLED.
                if (task.cancel(true)) 
                {
                    task = null;
                    this.setStatus(new Status(jobName, Status.Result.KILLED));
                }
                else
                {
                    Localise.logError(logger, "Could not interrupt %s", jobName);
                }
            }
            else
            {
                this.setStatus(new Status(jobName, Status.Result.ERROR).setMessage(Localise.format("Job %s is not running", jobName)));
            }
        }
        else
        {
             Localise.logError(logger, "Unsupported action %s", action);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMessageType()
    {
        return MESSAGE_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProtoJob.Job.Builder toProto()
    {
        return this.toProto(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProtoJob.Job.Builder toProto(boolean summary)
    {
        return super.toProto(summary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CalendarUpdateJob fromProto(final byte[] proto) throws InvalidProtocolBufferException
    {
        super.fromProto(proto);

        return this;
    }

    /**
     * The Hazelcast group update class.
     */
    private static class ICalendarUpdater implements Callable<Integer>, HazelcastInstanceAware, Serializable
    {
        /**
         * Not serialised; Hazelcast injects the instance on each member through
         * setHazelcastInstance before call runs.
         */
        private transient HazelcastInstance hazelcast;

        @Override
        public Integer call() 
        {
            CalendarUpdateException updateExceptions = new CalendarUpdateException();
            IMap<URI, ICalendarData>icalendars = Hazelcast.getICalendarMap(this.hazelcast);
            int count = 0;
            
            // localKeySet holds only the entries owned by this member.
            for (URI uri : icalendars.localKeySet())
            {
                ICalendarData icalendar = icalendars.get(uri);
                
                try 
                {
                    if (icalendar.update())
                    {
                        Localise.logDebug(logger, "Updated icalendar %s", uri);
                        // Committed as a client's refresh is, so a restart serves it.
                        PersistManager.getInstance(this.hazelcast).save(icalendar.getPersistName(), icalendar, null, 0);
                        count++;
                    }
                    
                    // Written back even when update returns false, because changes to a value
                    // fetched from an IMap are not stored in the map by themselves.
                    icalendars.put(uri, icalendar);
                }
                catch (CalendarException e) 
                {
                    Localise.logError(logger, e, "Could not update %s", uri);
                    updateExceptions.add(uri, e);
                }
            }
            
            // All failures are gathered first, so one bad calendar does not stop the rest. The
            // caller sees them wrapped in an ExecutionException.
            if (!updateExceptions.isEmpty()) 
                throw updateExceptions;
                
            return count;
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcastInstance) 
        {
            this.hazelcast = hazelcastInstance;
        }
    }
    
    /**
     * Collects failures as message lines, each prefixed with "- ". getMessage adds one header line
     * above them.
     */
    public static class CalendarUpdateException extends RuntimeException
    {
        private final List<String> messages = new ArrayList<String>();
        
        public void add(URI uri, Exception e)
        {
            this.addMessage("- " + uri.toString() + " - " + e.getMessage());
        }
        
        public void add(Exception e)
        {
            // An exception without a message, such as a null pointer, is shown by its class name.
            this.addMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        
        public void add(Throwable e)
        {
            // Splits a nested message into lines. For a nested CalendarUpdateException the first
            // line is its header and is dropped, so only one header appears. Without a message the
            // class name stands in.
            List<String> messages = ArrayUtils.asList((e.getMessage() != null ? e.getMessage() : e.toString()).split("\\n"));
            
            if (e instanceof CalendarUpdateException)
                // Remove superfluous message.
                messages.remove(0);
            
            this.messages.addAll(messages);
        }
        
        public void addMessage(final String message)
        {
            // Avoids a double prefix on lines that already carry one.
            if (message.startsWith("- "))
                this.messages.add(message);
            else
                this.messages.add("- " + message);
        }
        
        public boolean isEmpty()
        {
            return this.messages.isEmpty();
        }
                
        @Override
        public String getMessage()
        {
            return Localise.format("Problem updating one or more iCalendars\n%1$s", StringUtils.join("\n", this.messages));
        }
    }
}
