/*
 * Serves the client requests of one cluster member. The constructor initialises the admin user,
 * registers this manager in the member's user context and releases a latch when the member shuts
 * down; run waits on that latch. handle treats a null message as a login, and otherwise finds the
 * stored connection record and its active user, then execute dispatches on the message's type to
 * one method per command or query. Those methods check the user's ACL permissions and the licence
 * limits, update the relevant manager and persist the change with the connection record. A
 * CommandException or LicenseException becomes a failed answer of the type the message expects.
 */
package com.melrelix.server;

import com.melrelix.core.Limit;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.UserACLValidator;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandTask;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.Response;
import com.melrelix.messaging.message.Result;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;

import net.fortuna.ical4j.model.CalendarException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * The server's main loop: it runs until the server stops, that is until its cluster member shuts
 * down. The commands of the clients come through the "melrelix.commands" executor: this manager
 * is the member's CommandTask.Handler. It logs clients in, keeps their connection records, and
 * carries out their commands and queries with the permissions of their user and within the
 * licence limits; each change is a commit whose author is the client.
 */
public class CommandManager implements CommandTask.Handler
{
    /**
     * Package-visible so other server classes can share it.
     */
    static final Logger logger = LogUtils.getLogger(CommandManager.class);

    private final HazelcastInstance hazelcast;
    /**
     * Released at most once when the member begins or completes shutdown; run waits on it.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);

    public CommandManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        // Both SHUTTING_DOWN and SHUTDOWN release the latch; a second countDown on a released
        // latch has no effect.
        hazelcast.getLifecycleService().addLifecycleListener(event -> {
            if (event.getState() == LifecycleEvent.LifecycleState.SHUTTING_DOWN
                || event.getState() == LifecycleEvent.LifecycleState.SHUTDOWN)
                this.stopped.countDown();
        });
        // The admin user is set up through the persistence manager before this manager is
        // published as the handler.
        UserManager.getInstance(hazelcast).initAdmin(PersistManager.getInstance(hazelcast));
        // Published under the CommandTask.Handler class name in the member's user context.
        hazelcast.getUserContext().put(CommandTask.Handler.class.getName(), this);
    }

    /** A command the user may not carry out, or that cannot be carried out. */
    private static class CommandException extends Exception
    {
        private static final long serialVersionUID = 1L;

        /**
         * The text and its arguments are localised through Localise.format before becoming the
         * exception message.
         */
        CommandException(String format, Object... args)
        {
            super(Localise.format(format, args));
        }
    }

    @Override
    public Message<?> handle(Connection connection, String password, Message<?> message) throws Exception
    {
        // The overload without a client name passes null as the client.
        return handle(connection, password, message, null);
    }

    @Override
    public Message<?> handle(Connection connection, String password, Message<?> message, String client)
    {
        // A null message is a login request; every other message needs an existing login.
        if (message == null)
            return login(connection, password, client);

        // The stored record is found by client id, so only a client that logged in through login,
        // which records it, gets past this; the given connection supplies only its id.
        Connection record = ConnectionManager.getInstance(this.hazelcast).getConnection(connection.getClientId());
        User user = record != null ? UserManager.getInstance(this.hazelcast).getUser(record.getUserName()) : null;

        // Checked on every message, so a user who has stopped being ACTIVE since logging in is
        // refused from then on.
        if (user == null || user.getStatus() != User.Status.ACTIVE)
            return failure(message, Localise.format("Not logged in"));
        try
        {
            // A new validator for each message, so permissions are read afresh on every command.
            return execute(record, user, new UserACLValidator(this.hazelcast, user), message);
        }
        catch (CommandException | LicenseManager.LicenseException e)
        {
            // Expected refusals are logged at debug level and their localised text goes back to
            // the client.
            Localise.logDebug(logger, "%1$s refused for %2$s - %3$s", message.getMessageTag(), user.getName(), e.getMessage());
            return failure(message, e.getMessage());
        }
        catch (RuntimeException e)
        {
            // Any other runtime failure is logged as an error and the client receives the
            // exception's toString.
            Localise.logError(logger, e, "Unexpected exception - %s", e.getMessage());
            return failure(message, e.toString());
        }
    }

    /**
     * Logs a client in: answers its user, without the password hash, and records its connection.
     */
    private Message<?> login(Connection connection, String password, String client)
    {
        // A null user covers both an unknown name and a wrong password, and both get the same
        // reply.
        User user = UserManager.getInstance(this.hazelcast).authenticate(connection.getUserName(), password);

        if (user == null)
        {
            Localise.logInfo(logger, "Log in refused - %s", connection);
            return new Response(Result.failure(Localise.format("User name or password incorrect")));
        }
        if (user.getStatus() != User.Status.ACTIVE)
        {
            Localise.logInfo(logger, "Log in refused, user %1$s is %2$s - %3$s", user.getName(), user.getStatus(), connection);
            return new Response(Result.failure(Localise.format("User %1$s is %2$s", user.getName(), user.getStatus().name().toLowerCase())));
        }
        // The password is cleared on the object returned by duplicate, not on the user returned by
        // authenticate.
        user = (User) new MessageSerializer().duplicate(user);
        user.setPassword(null);
        // Marks the connection connected and records it with the client's name; handle later finds
        // this record by client id.
        ConnectionManager.getInstance(this.hazelcast).connect(connection.setConnected(true), client);
        Localise.logInfo(logger, "Logged in - %s", connection);
        return user;
    }

    /** A failed answer, of the kind of answer the message expects. */
    private static Response failure(Message<?> message, String text)
    {
        // Queries get a failed answer of their own response type, the same type execute returns
        // for them on success; every other message gets a plain Response.
        Result result = Result.failure(text);

        if (message instanceof JobHistoryQuery)
            return new JobHistoryQuery.Response(result);
        if (message instanceof JobOutputQuery)
            return new JobOutputQuery.Response(result);
        if (message instanceof LicenseQuery)
            return new LicenseQuery.Response(result);
        if (message instanceof LimitQuery)
            return new LimitQuery.Response(result);
        if (message instanceof ConnectionQuery)
            return new ConnectionQuery.Response(result);
        return new Response(result);
    }

    /**
     * A missing name is refused before any permission lookup.
     */
    private static void check(UserACLValidator validator, Name name, ACL.Permission permission) throws CommandException
    {
        if (name == null)
            throw new CommandException("No name");
        if (!validator.hasPermission(name, permission))
            throw new CommandException("No %1$s permission on %2$s", permission.getLabel().toLowerCase(), name);
    }

    private Response execute(Connection record, User user, UserACLValidator validator, Message<?> message) throws CommandException, LicenseManager.LicenseException
    {
        if (message instanceof JobCommand)
            return jobCommand(record, validator, (JobCommand) message);
        if (message instanceof JobControl)
            return jobControl(record, user, validator, (JobControl) message);
        if (message instanceof CalendarCommand)
            return calendarCommand(record, validator, (CalendarCommand) message);
        if (message instanceof PropertyCommand)
            return propertyCommand(record, validator, (PropertyCommand) message);
        if (message instanceof JobHistoryQuery)
            return jobHistory(validator, (JobHistoryQuery) message);
        if (message instanceof JobOutputQuery)
            return jobOutput(validator, (JobOutputQuery) message);
        if (message instanceof LicenseQuery)
            return license(user, (LicenseQuery) message);
        if (message instanceof LimitQuery)
            return limit(user, (LimitQuery) message);
        // Listing connections needs no permission; the answer joins the client connections with
        // the values of the agent map.
        if (message instanceof ConnectionQuery)
        {
            List<Connection> connections = new ArrayList<>(ConnectionManager.getInstance(this.hazelcast).getConnections());

            connections.addAll(Hazelcast.getAgentMap(this.hazelcast).values());
            return new ConnectionQuery.Response(connections);
        }
        // Any other message type is refused, and handle turns this into a failed Response.
        throw new CommandException("Unsupported message %1$s", message.getMessageTag());
    }

    private Response jobCommand(Connection record, UserACLValidator validator, JobCommand command) throws CommandException, LicenseManager.LicenseException
    {
        JobManager jobs = JobManager.getInstance(this.hazelcast);
        Name name = command.getName();
        Job job = command.getJob();
        // Looked up before the permission check; a null name leaves old null, and check then
        // refuses with "No name".
        Job old = name != null ? jobs.getJob(name) : null;

        // Every job action, deletion included, needs WRITE on the job's name.
        check(validator, name, ACL.Permission.WRITE);
        switch (command.getAction())
        {
            case CREATE:
                if (job == null)
                    throw new CommandException("No job");
                // Jobs and calendars share one namespace: a new job may take neither an existing
                // job's nor a calendar's name, and calendarCommand applies the reverse rule.
                if (old != null || CalendarManager.getInstance(this.hazelcast).isCalendar(name))
                    throw new CommandException("%1$s already exists", name);
                // The limit is checked against the job count before the new job is added.
                LicenseManager.getInstance(this.hazelcast).checkJobLimit(jobs.getJobs().size());
                checkJob(job);
                break;
            case UPDATE:
                if (job == null)
                    throw new CommandException("No job");
                if (old == null)
                    throw new CommandException("No job %1$s", name);
                checkJob(job);
                break;
            case DELETE:
                if (old == null)
                    throw new CommandException("No job %1$s", name);
                // A job whose last status is still active cannot be deleted.
                Status status = JobStatusManager.getInstance(this.hazelcast).getLastStatus(name);
                if (status != null && status.isActive())
                    throw new CommandException("Job %1$s is running", name);
                jobs.deleteJob(name);
                // Deletion returns here, so it never reaches the save below.
                PersistManager.getInstance(this.hazelcast).remove(old, record, 0);
                return new Response();
        }
        // CREATE and UPDATE both end here: the job is stored in the job manager and then
        // persisted.
        jobs.setJob(job);
        PersistManager.getInstance(this.hazelcast).save(job, record, 0);
        return new Response();
    }

    private void checkJob(Job job) throws CommandException
    {
        // A job needs a name below the root.
        if (job.getName() == null || job.getName().isRoot())
            throw new CommandException("A job needs a name");
        // Internal job types can be neither created nor updated by clients.
        if (job.getType().isInternal())
            throw new CommandException("%1$s jobs are the server's own", job.getType().getLabel());
        // A calendar the job refers to must already exist.
        if (job.hasCalendar() && !CalendarManager.getInstance(this.hazelcast).isCalendar(job.getCalendar()))
            throw new CommandException("No calendar %1$s", job.getCalendar());
        // canEnable is checked only when the job is to be ENABLED; other modes pass.
        if (job.getMode() == Job.Mode.ENABLED && !job.canEnable())
            throw new CommandException("%1$s cannot be enabled - %2$s", job.getName(), job.canEnableReason());
    }

    private Response jobControl(Connection record, User user, UserACLValidator validator, JobControl control) throws CommandException
    {
        JobManager jobs = JobManager.getInstance(this.hazelcast);
        Name name = control.getName();
        Job job = name != null ? jobs.getJob(name) : null;

        if (job == null)
            throw new CommandException("No job %1$s", name);
        // Mode and action are independent and both optional; when a control carries both, the mode
        // change is applied first.
        if (control.getMode() != null)
        {
            // Either ENABLE or WRITE suffices; WRITE is checked only when ENABLE is missing, so
            // the refusal names WRITE.
            if (!validator.hasPermission(name, ACL.Permission.ENABLE))
                check(validator, name, ACL.Permission.WRITE);
            if (control.getMode() == Job.Mode.ENABLED && !job.canEnable())
                throw new CommandException("%1$s cannot be enabled - %2$s", name, job.canEnableReason());
            // Saved only when the mode actually changes, so a repeated request persists nothing.
            if (control.getMode() != job.getMode())
            {
                job.setMode(control.getMode());
                jobs.setJob(job);
                PersistManager.getInstance(this.hazelcast).save(job, record, 0);
            }
        }
        if (control.getAction() != null)
        {
            Job.Action action = control.getAction();

            // Running any action needs EXECUTE, whatever mode change came before.
            check(validator, name, ACL.Permission.EXECUTE);
            if (!job.isAction(action))
                throw new CommandException("%1$s cannot %2$s", name, action.getLabel().toLowerCase());
            // force skips both the disabled and the running checks; for example a forced START of
            // a running job is passed on to the job manager.
            if (action == Job.Action.START && !control.isForce())
            {
                Status status = JobStatusManager.getInstance(this.hazelcast).getLastStatus(name);

                // The mode is taken from JobModeManager rather than from the job's own mode field.
                if (JobModeManager.getInstance(this.hazelcast).getMode(job) == Job.Mode.DISABLED)
                    throw new CommandException("Job %1$s is disabled", name);
                if (status != null && status.isActive())
                    throw new CommandException("Job %1$s is running", name);
            }
            // The trigger records that a user, by name, started this action.
            jobs.execute(name, action, new Trigger(Trigger.Type.USER, user.getName()), null, control.isForce());
        }
        return new Response();
    }

    private Response calendarCommand(Connection record, UserACLValidator validator, CalendarCommand command) throws CommandException, LicenseManager.LicenseException
    {
        CalendarManager calendars = CalendarManager.getInstance(this.hazelcast);
        Name name = command.getName();
        Calendar calendar = command.getCalendar();
        Calendar old = name != null ? calendars.getCalendar(name) : null;

        // REFRESH needs EXECUTE; CREATE, UPDATE and DELETE need WRITE.
        check(validator, name, command.getAction() == CalendarCommand.Action.REFRESH ? ACL.Permission.EXECUTE : ACL.Permission.WRITE);
        // Every action except CREATE needs the calendar to exist.
        if (command.getAction() != CalendarCommand.Action.CREATE && old == null)
            throw new CommandException("No calendar %1$s", name);
        try
        {
            switch (command.getAction())
            {
                case CREATE:
                    if (calendar == null)
                        throw new CommandException("No calendar");
                    if (old != null || JobManager.getInstance(this.hazelcast).isJob(name))
                        throw new CommandException("%1$s already exists", name);
                    // Built-in calendars are not counted: for example 12 calendars of which 10 are
                    // defaults checks 2 against the limit, before the new one is added.
                    LicenseManager.getInstance(this.hazelcast).checkCalendarLimit(calendars.getCalendarCount() - ICalendarData.defaultCalendars.size());
                    calendars.setCalendar(calendar);
                    break;
                case UPDATE:
                    if (calendar == null)
                        throw new CommandException("No calendar");
                    calendars.setCalendar(calendar);
                    break;
                case DELETE:
                    // Fails with CalendarInUseException while jobs use the calendar, which is
                    // turned into a refusal below.
                    calendars.deleteCalendar(name);
                    PersistManager.getInstance(this.hazelcast).remove(old, record, 0);
                    return new Response();
                case REFRESH:
                    // A refresh changes nothing to persist, so it returns before the save.
                    calendars.updateCalendar(name);
                    return new Response();
            }
        }
        catch (CalendarManager.CalendarInUseException e)
        {
            throw new CommandException("Calendar %1$s is used by jobs", name);
        }
        catch (CalendarManager.NoSuchICalendarException | CalendarException e)
        {
            throw new CommandException("Invalid calendar %1$s - %2$s", name, e.getMessage());
        }
        // Only CREATE and UPDATE reach here, after setCalendar succeeded, so a calendar that was
        // rejected is never persisted.
        PersistManager.getInstance(this.hazelcast).save(calendar, record, 0);
        return new Response();
    }

    private Response propertyCommand(Connection record, UserACLValidator validator, PropertyCommand command) throws CommandException
    {
        PropertyManager properties = PropertyManager.getInstance(this.hazelcast);
        Name group = command.getGroup();

        check(validator, group, ACL.Permission.WRITE);
        // A REPLACE with no properties is handled as a DELETE.
        if (command.getAction() == PropertyCommand.Action.DELETE || command.getProperties().isEmpty())
        {
            // The previous properties are captured before the group is cleared, so that the
            // removal can be given the old content.
            PropertyList old = new PropertyList(group, properties.getProperties(group));

            // Deleting a group that has no properties is refused.
            if (old.getValues().isEmpty())
                throw new CommandException("No properties %1$s", group);
            // The group is set to an empty list rather than dropped from the property manager.
            properties.setProperties(new PropertyList(group, new ArrayList<>()));
            PersistManager.getInstance(this.hazelcast).remove(old, record, 0);
        }
        else
        {
            // REPLACE swaps in the whole list; properties not given are not kept.
            PropertyList list = new PropertyList(group, command.getProperties());

            properties.setProperties(list);
            PersistManager.getInstance(this.hazelcast).save(list, record, 0);
        }
        return new Response();
    }

    private Response jobHistory(UserACLValidator validator, JobHistoryQuery query) throws CommandException
    {
        JobStatusManager statuses = JobStatusManager.getInstance(this.hazelcast);

        check(validator, query.getName(), ACL.Permission.READ);
        // With a count above 0 the query asks for that many statuses up to 'to', where 'to' of 0
        // or less means no upper bound; otherwise it asks for the from-to range.
        return new JobHistoryQuery.Response(query.getCount() > 0
            ? statuses.getStatuses(query.getName(), query.getCount(), query.getTo() > 0 ? query.getTo() : Long.MAX_VALUE)
            : statuses.getStatuses(query.getName(), query.getFrom(), query.getTo()));
    }

    /** The output of the run of a job whose status has the timestamp. */
    private Response jobOutput(UserACLValidator validator, JobOutputQuery query) throws CommandException
    {
        JobStatusManager statuses = JobStatusManager.getInstance(this.hazelcast);
        StatusService service = statuses.getStatusService();
        Status found = null;

        check(validator, query.getName(), ACL.Permission.READ);
        // Uses the status service when it is connected, otherwise scans the history; in the scan a
        // later match replaces an earlier one.
        if (service != null && service.isConnected())
            found = service.getStatus(query.getName(), query.getTimestamp(), true);
        else
            for (Status status : statuses.getHistory(query.getName()))
                if (status.getTimestamp() == query.getTimestamp())
                    found = status;
        if (found == null)
            throw new CommandException("No run of %1$s at %2$tF %2$tT", query.getName(), query.getTimestamp());
        // A run without output answers an empty Output rather than null.
        return new JobOutputQuery.Response(found.getOutput() != null ? found.getOutput() : new Output());
    }

    private Response license(User user, LicenseQuery query)
    {
        switch (query.getType())
        {
            case USER:
                return new LicenseQuery.Response(user.getLicense());
            case INSTANCE:
                // A name-based UUID of the persistence creation time, in milliseconds written as
                // decimal text, so the same creation date always gives the same identifier.
                return new LicenseQuery.Response(UUID.nameUUIDFromBytes(Long.toString(PersistManager.getInstance(this.hazelcast)
                    .getCreationDate().getTime()).getBytes()).toString());
            default:
                return new LicenseQuery.Response(LicenseManager.getInstance(this.hazelcast).getServerLicense());
        }
    }

    /**
     * The use of the limits: the calendars (less the built-in ones) and jobs (less the server's
     * own) of the cluster, against the user's licence (USER, when the user has one) or the
     * server's, and the job executions of the day (since midnight, the server's time).
     */
    private Response limit(User user, LimitQuery query)
    {
        LicenseManager licenses = LicenseManager.getInstance(this.hazelcast);
        // The user's licence only when USER is asked and the user has one; the server's licence
        // otherwise.
        License license = query.getType() == LimitQuery.Type.USER && user.hasLicense() ? user.getLicense() : licenses.getServerLicense();
        int calendars = CalendarManager.getInstance(this.hazelcast).getCalendarCount() - ICalendarData.defaultCalendars.size();
        // The server's own jobs are not counted against the limit.
        int jobs = JobManager.getInstance(this.hazelcast).getJobs().size() - licenses.getServerJobs();
        // Starts at now and becomes the coming midnight: time set to 00:00:00.000, then one day
        // added.
        java.util.Calendar nextMidnight = java.util.Calendar.getInstance();

        nextMidnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        nextMidnight.set(java.util.Calendar.MINUTE, 0);
        nextMidnight.set(java.util.Calendar.SECOND, 0);
        nextMidnight.set(java.util.Calendar.MILLISECOND, 0);
        nextMidnight.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // The counter name ends with today's date in yyyy-MM-dd form, so each day counts its
        // executions in a separate counter.
        int executions = (int) this.hazelcast.getAtomicLong(JobManager.EXECUTIONS_NAME + java.time.LocalDate.now()).get();
        return new LimitQuery.Response(new Limit(license, calendars, jobs, executions, nextMidnight.getTimeInMillis()));
    }

    /**
     * Blocks until the server stops.
     */
    public void run()
    {
        try
        {
            // Rechecks every second whether the member still runs, so the loop also ends if the
            // lifecycle stops without the latch being released.
            while (this.hazelcast.getLifecycleService().isRunning() && !this.stopped.await(1, TimeUnit.SECONDS))
                ;
        }
        catch (InterruptedException e)
        {
            Localise.logWarn(logger, "Interrupted - %s", e.getMessage());
            // Restores the interrupt flag for the caller after leaving the loop.
            Thread.currentThread().interrupt();
        }
        Localise.logDebug(logger, "Command manager stopped");
    }
}
