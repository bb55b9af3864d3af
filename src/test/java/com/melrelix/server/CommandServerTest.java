/*
 * Runs ordered end-to-end cases against one server process. The server is started with a random
 * administrator password, a fresh cluster name and a stub container command. Each case talks to
 * the server through the shared admin CommandConnection, or through one of its own. Results are
 * read back from command responses, from Hazelcast maps reached through the client, and from the
 * git log of the server's data directory. Order matters: the licence case counts jobs and
 * calendars made by earlier cases, and the order-6 cases add jobs that the final limit case then
 * counts.
 */
package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.License;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.CustomJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.Response;
import com.melrelix.messaging.message.calendar.Calendar;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Clients log in to a server (App in a JVM of its own, whose administrator comes from
 * MELRELIX_ADMIN_PASSWORD) through a CommandConnection, and the server carries out their commands.
 * One server serves every case; the job limit case runs last, as it fills the licence.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandServerTest
{
    /**
     * A new password for each run. It is handed to the server as its administrator password, and a
     * changed copy of it serves as the wrong password.
     */
    private static final String PASSWORD = "admin-" + UUID.randomUUID();

    /**
     * The server's data directory, which is a git repository read by log.
     */
    private static Path dataDir;
    /**
     * The single server process that every case uses; it is closed after all cases.
     */
    private static ServerProcess server;
    /**
     * The administrator connection shared by every case. Through it the tests send commands and
     * reach the cluster's Hazelcast maps.
     */
    private static CommandConnection admin;

    @BeforeAll
    static void startServer() throws Exception
    {
        // A new cluster name for each run; the client Configs are set to the same name below.
        String cluster = "commands-" + UUID.randomUUID();
        int port = ServerProcess.freePort();

        dataDir = ServerProcess.newDataDir("melrelix-commands");
        // The administrator password is passed under the key the user manager reads. The container
        // command points at a stub script under stubs/bin, which the container case runs through.
        server = ServerProcess.start(dataDir, cluster, port, Map.of(UserManager.ADMIN_PASSWORD, PASSWORD,
            "MELRELIX_CONTAINER_COMMAND", Path.of("stubs/bin/docker").toAbsolutePath().toString()));
        // The server must be up before the client can connect.
        server.waitForStart();
        // The client's cluster name and server address must match the server before the connection
        // below is made.
        Configs.set(Configs.CLUSTER_NAME, cluster);
        Configs.set(Configs.SERVER_NAMES, ServerProcess.localHost() + ":" + port);
        admin = new CommandConnection("admin", PASSWORD, Connection.Type.CLI, null, null);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // Each is null if startup failed before it was assigned, so only what exists is closed.
        if (admin != null)
            admin.close();
        if (server != null)
            server.close();
    }

    private static void assertSuccess(Response response)
    {
        // The server's output is added to the failure message, because the cause of a failure
        // usually shows there.
        assertTrue(response.getResult().wasSuccess(), response + "\n" + server.getOutput());
    }

    /** Waits for a job's latest status to pass a test, and returns it. */
    private static Status await(Name name, Predicate<Status> test) throws InterruptedException
    {
        // A one-element array lets the lambda store the last status read, so the failure message
        // can show it.
        Status[] status = new Status[1];
        assertTrue(ServerProcess.waitFor(() ->
        {
            try
            {
                // Reads the job's latest status straight from the cluster's status map, where it
                // is held as protobuf bytes.
                byte[] data = (byte[]) admin.getHazelcast().getMap(JobStatusManager.STATUS_MAP_NAME).get(name);
                status[0] = data != null ? new Status().fromProto(data) : null;
            }
            catch (Exception e)
            {
                // The lambda cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
            // The condition is false until a status exists for the job.
            return status[0] != null && test.test(status[0]);
        }, 20_000), status[0] + "\n" + server.getOutput());
        return status[0];
    }

    private static void start(Job job) throws Exception
    {
        // The job is created first; the start command acts on the stored job, so both must
        // succeed.
        assertSuccess(admin.sendReceive(new JobCommand(job, JobCommand.Action.CREATE)));
        assertSuccess(admin.sendReceive(new JobControl(job.getName(), Job.Action.START)));
    }

    /** The commits of the server's repository: author, subject and body of each. */
    private static String log()
    {
        try
        {
            // The format gives the author and subject on one line, followed by the body of each
            // commit.
            Process process = new ProcessBuilder("git", "-C", dataDir.toString(), "log", "--format=%an %s%n%b")
                .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            process.waitFor();
            return output;
        }
        catch (Exception e)
        {
            // Returns the error text instead of throwing, so log can be used inside waitFor
            // conditions and in assertion messages.
            return e.toString();
        }
    }

    @Test
    @Order(1)
    void administratorLogsInAndIsConnected() throws Exception
    {
        assertTrue(admin.isAuthenticated());
        assertTrue(admin.getUser().hasRole(Role.ADMIN_NAME));
        // The user object returned to the client reports no password.
        assertFalse(admin.getUser().hasPassword());
        // The server commits the creation of the administrator to its repository, so the test
        // polls for up to 10 seconds.
        assertTrue(ServerProcess.waitFor(() -> log().contains("Administrator admin created"), 10_000), log());

        ConnectionQuery.Response response = (ConnectionQuery.Response) admin.sendReceive(new ConnectionQuery());
        assertSuccess(response);
        assertTrue(response.getConnections().stream().anyMatch(c -> "admin".equals(c.getUserName())));
    }

    @Test
    @Order(2)
    void wrongPasswordIsRefused()
    {
        ConnectionException e = assertThrows(ConnectionException.class,
            () -> new CommandConnection("admin", "not-" + PASSWORD, Connection.Type.CLI, null, null));
        // A wrong password makes the constructor throw, with the authentication reason.
        assertEquals(ConnectionException.Reason.AUTHENTICATION_ERROR, e.getReason());
    }

    @Test
    @Order(3)
    void jobAndCalendarAreCreatedChangedAndCommittedByTheirAuthor() throws Exception
    {
        Name jobName = Name.parse("/made/command"), calendarName = Name.parse("/made/days");
        Calendar calendar = new Calendar(calendarName, "Every day");
        calendar.addInclusiveCalendar(ICalendarData.DAILY.getURI());
        // Disabled, so the job does not run while the later steps change its mode.
        Job job = new CommandJob(jobName).setHostName("localhost").setCommand(new Command("echo hello")).setMode(Job.Mode.DISABLED);

        assertSuccess(admin.sendReceive(new CalendarCommand(calendar, CalendarCommand.Action.CREATE)));
        assertSuccess(admin.sendReceive(new JobCommand(job, JobCommand.Action.CREATE)));
        // A second create under a name already taken is refused.
        assertFalse(admin.sendReceive(new JobCommand(job, JobCommand.Action.CREATE)).getResult().wasSuccess());

        // Reads the stored job and calendar back through the client's view of the cluster.
        DataManager data = DataManager.getInstance(admin.getHazelcast());
        assertEquals("echo hello", ((CommandJob) data.getJob(jobName)).getCommand().getCommand());
        assertEquals(List.of(ICalendarData.DAILY.getURI()), data.getCalendar(calendarName).getInclusiveCalendars());

        assertSuccess(admin.sendReceive(new JobControl(jobName, Job.Mode.BYPASS)));
        assertEquals(Job.Mode.BYPASS, data.getJob(jobName).getMode());
        // A :job-mode property on the folder /made appears in the mode map, upper-cased, as
        // BYPASS.
        assertSuccess(admin.sendReceive(new PropertyCommand(Name.parse("/made"), List.of(new Property(":job-mode", "bypass")), PropertyCommand.Action.REPLACE)));
        assertEquals("BYPASS", JobModeValidator.getModeMap(admin.getHazelcast()).get(Name.parse("/made")));
        // Deleting the folder's properties removes its mode-map entry.
        assertSuccess(admin.sendReceive(new PropertyCommand(Name.parse("/made"), PropertyCommand.Action.DELETE)));
        assertNull(JobModeValidator.getModeMap(admin.getHazelcast()).get(Name.parse("/made")));
        assertTrue(ServerProcess.waitFor(() -> log().contains("properties:/made removed"), 10_000), log());
        // The commit author is the local user name, the same one the test runs under, and the
        // message names the client user admin.
        assertTrue(log().contains(System.getProperty("user.name") + " Changed by admin on "), log());
    }

    @Test
    @Order(4)
    void startedTriggerJobHasHistoryAndOutput() throws Exception
    {
        Name name = Name.parse("/made/trigger");

        assertSuccess(admin.sendReceive(new JobCommand(new TriggerJob(name), JobCommand.Action.CREATE)));
        assertSuccess(admin.sendReceive(new JobControl(name, Job.Action.START)));

        // The same query object is reused for polling and for the final read.
        JobHistoryQuery query = new JobHistoryQuery(name, 0L, -1L);
        assertTrue(ServerProcess.waitFor(() -> ((JobHistoryQuery.Response) admin.sendReceive(query)).getStatuses().stream()
            .anyMatch(s -> s.getResult() == Status.Result.SUCCESS), 10_000), server.getOutput());

        List<Status> statuses = ((JobHistoryQuery.Response) admin.sendReceive(query)).getStatuses();
        // The latest history entry supplies the timestamp that identifies the run whose output is
        // asked for.
        Status last = statuses.get(statuses.size() - 1);
        JobOutputQuery.Response output = (JobOutputQuery.Response) admin.sendReceive(new JobOutputQuery(name, last.getTimestamp()));
        assertSuccess(output);
        // A trigger job produces no output lines.
        assertTrue(output.getOutput().isEmpty());
        // No run has timestamp 1, so the output query fails.
        assertFalse(admin.sendReceive(new JobOutputQuery(name, 1L)).getResult().wasSuccess());

        // A disabled job starts only when forced.
        assertSuccess(admin.sendReceive(new JobControl(name, Job.Mode.DISABLED)));
        // Without the force argument a disabled job is refused.
        assertFalse(admin.sendReceive(new JobControl(name, Job.Action.START)).getResult().wasSuccess());
        assertSuccess(admin.sendReceive(new JobControl(name, Job.Action.START, true)));
    }

    @Test
    @Order(5)
    void licenceAndLimitsAreRead()
    {
        LicenseQuery.Response server = (LicenseQuery.Response) admin.sendReceive(new LicenseQuery(LicenseQuery.Type.SERVER));
        assertSuccess(server);
        // The server runs with the evaluation licence, so its job maximum is the evaluation
        // maximum.
        assertEquals(License.EVALUATION_MAX_JOBS, server.getLicense().getMaxJobs());

        LicenseQuery.Response user = (LicenseQuery.Response) admin.sendReceive(new LicenseQuery(LicenseQuery.Type.USER));
        assertSuccess(user);
        // No user licence is present, so the response carries none.
        assertNull(user.getLicense());
        assertFalse(((LicenseQuery.Response) admin.sendReceive(new LicenseQuery(LicenseQuery.Type.INSTANCE))).getInstance().isEmpty());

        LimitQuery.Response limits = (LimitQuery.Response) admin.sendReceive(new LimitQuery(LimitQuery.Type.SERVER));
        assertSuccess(limits);
        assertEquals(License.EVALUATION_MAX_JOBS, limits.getLimit().getMaxJobs());
        // Two jobs exist at this point, /made/command and /made/trigger from cases 3 and 4, and
        // one calendar, /made/days. The trigger job has run at least once.
        assertEquals(2, limits.getLimit().getJobs());
        assertEquals(1, limits.getLimit().getCalendars());
        assertTrue(limits.getLimit().getExecutions() >= 1);
        assertSuccess(admin.sendReceive(new LimitQuery(LimitQuery.Type.USER)));
    }

    @Test
    @Order(6)
    void userWritesOnlyWhereItsRoleMay() throws Exception
    {
        User user = new User("dev1");
        user.addRole("dev");
        user.setPassword("dev-password");
        // The user is written straight into the cluster's users map, not through a command.
        admin.getHazelcast().getMap("users").put(user.getName(), user);
        // The dev role may read and write under /team only.
        DataManager.getInstance(admin.getHazelcast()).addACL(new ACL(Name.parse("/team"), "dev", ACL.Permission.READ, ACL.Permission.WRITE));

        CommandConnection dev = new CommandConnection("dev1", "dev-password", Connection.Type.CLI, null, null);
        try
        {
            assertSuccess(dev.sendReceive(new JobCommand(new TriggerJob(Name.parse("/team/job")), JobCommand.Action.CREATE)));
            Response refused = dev.sendReceive(new JobCommand(new TriggerJob(Name.parse("/made/job")), JobCommand.Action.CREATE));
            assertFalse(refused.getResult().wasSuccess());
            // The refusal names permissions, and no job is stored under /made.
            assertTrue(refused.getResult().getMessage().contains("permission"), refused.toString());
            assertNull(DataManager.getInstance(admin.getHazelcast()).getJob(Name.parse("/made/job")));
        }
        finally
        {
            dev.close();
        }
    }

    @Test
    @Order(6)
    void urlJobEndsAsItsAnswerSays() throws Exception
    {
        // An HTTP server on the loopback address with a system-chosen port. It answers 200 for /ok
        // and 404 for any other path, with the same two-line body either way.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange ->
        {
            byte[] body = "hello\nworld".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try
        {
            for (String path : new String[] {"ok", "missing"})
            {
                Name name = Name.parse("/url/" + path);
                // The job's URL uses the host name ServerProcess reports and the port the HTTP
                // server actually bound.
                start(new URLJob(name).setURL(new URL("http", ServerProcess.localHost(), http.getAddress().getPort(), "/" + path)));
                Status status = await(name, Status::isInactive);
                // The HTTP status becomes the exit value. 200 ends as SUCCESS and 404 as ERROR,
                // and the body lines are kept as output in both cases.
                assertEquals(path.equals("ok") ? Status.Result.SUCCESS : Status.Result.ERROR, status.getResult(), status.toString());
                assertEquals(path.equals("ok") ? 200 : 404, status.getExitValue());
                assertEquals(List.of("hello", "world"), status.getOutput().getLines());
            }
        }
        finally
        {
            // Stops at once, with no grace period for open exchanges.
            http.stop(0);
        }
    }

    @Test
    @Order(6)
    void customJobIsKilledAndThenDeleted() throws Exception
    {
        Name name = Name.parse("/made/custom");

        start(new CustomJob(name));
        // The custom job stays active, which lets the following steps act on a running job.
        await(name, Status::isActive);
        // Deleting a job while it is active is refused.
        assertFalse(admin.sendReceive(new JobCommand(name, JobCommand.Action.DELETE)).getResult().wasSuccess());
        assertSuccess(admin.sendReceive(new JobControl(name, Job.Action.KILL)));
        // After the kill the job's final result is KILLED, and only then can it be deleted.
        assertEquals(Status.Result.KILLED, await(name, Status::isInactive).getResult());
        assertSuccess(admin.sendReceive(new JobCommand(name, JobCommand.Action.DELETE)));
    }

    @Test
    @Order(6)
    void triggerJobReadsRunningThroughAMissedFiring() throws Exception
    {
        Name name = Name.parse("/made/busy");
        JobHistoryQuery query = new JobHistoryQuery(name, 0L, -1L);
        Supplier<List<Status>> history = () -> ((JobHistoryQuery.Response) admin.sendReceive(query)).getStatuses();

        // Fired every second, it runs three: the firings during the run are missed.
        assertSuccess(admin.sendReceive(new JobCommand(new TriggerJob(name).setDelay(new Period(3, Period.Unit.SECOND))
            .addSchedule(new RepeatSchedule(new Period(1, Period.Unit.SECOND))), JobCommand.Action.CREATE)));
        assertTrue(ServerProcess.waitFor(() -> history.get().stream().anyMatch(s -> s.getResult() == Status.Result.MISSED), 10_000), server.getOutput());
        // A manual start while the run is going is refused, with a message saying the job is
        // running.
        Response refused = admin.sendReceive(new JobControl(name, Job.Action.START));
        assertFalse(refused.getResult().wasSuccess());
        assertTrue(refused.getResult().getMessage().contains("is running"), refused.toString());

        // The run's end keeps its start.
        assertTrue(ServerProcess.waitFor(() -> history.get().stream().anyMatch(s -> s.getResult() == Status.Result.SUCCESS), 10_000), server.getOutput());
        // Disabled so that no more firings add to the history before it is read.
        assertSuccess(admin.sendReceive(new JobControl(name, Job.Mode.DISABLED)));
        List<Status> statuses = history.get();
        // The first RUNNING status and the first SUCCESS status carry the same start timestamp.
        assertEquals(statuses.stream().filter(s -> s.getState() == Status.State.RUNNING).findFirst().get().getStartTimestamp(),
            statuses.stream().filter(s -> s.getResult() == Status.Result.SUCCESS).findFirst().get().getStartTimestamp(), statuses.toString());
    }

    @Test
    @Order(6)
    void containerJobRunsThroughTheEngineAndIsKilled() throws Exception
    {
        Name name = Name.parse("/made/container"), sleeper = Name.parse("/made/sleeper");
        // printenv prints GREETING and exits with status 1 because MISSING is unset. So the run
        // ends as ERROR with exit value 1 and one output line.
        ContainerJob job = new ContainerJob(name).setImageName("alpine").setCommand(new Command("printenv GREETING MISSING"));
        job.setProperty(new Property("GREETING", "hello from the container", Property.Type.ENVIRONMENT, false));
        // CPU and memory are given as resource properties, next to the environment property above.
        job.setProperty(new Property("cpus", "0.5", Property.Type.RESOURCE, false));
        job.setProperty(new Property("memory", "64MB", Property.Type.RESOURCE, false));

        start(job);
        Status status = await(name, Status::isInactive);
        assertEquals(Status.Result.ERROR, status.getResult(), status.toString());
        assertEquals(1, status.getExitValue());
        assertEquals(List.of("hello from the container"), status.getOutput().getLines());

        // A 60-second sleep keeps the container active long enough to be killed.
        start(new ContainerJob(sleeper).setImageName("alpine").setCommand(new Command("sleep 60")));
        await(sleeper, Status::isActive);
        assertSuccess(admin.sendReceive(new JobControl(sleeper, Job.Action.KILL)));
        assertEquals(Status.Result.KILLED, await(sleeper, Status::isInactive).getResult());
    }

    @Test
    @Order(7)
    void jobPastTheLicenceLimitIsRefused()
    {
        // Counts the jobs already stored, including those left by the order-6 cases, so the loop
        // creates exactly enough to reach the maximum.
        int jobs = ((LimitQuery.Response) admin.sendReceive(new LimitQuery(LimitQuery.Type.SERVER))).getLimit().getJobs();

        for (int i = jobs; i < License.EVALUATION_MAX_JOBS; i++)
            assertSuccess(admin.sendReceive(new JobCommand(new TriggerJob(Name.parse("/many/job" + i)), JobCommand.Action.CREATE)));
        // One job past the maximum is refused. The message contains the maximum, and nothing is
        // stored.
        Response refused = admin.sendReceive(new JobCommand(new TriggerJob(Name.parse("/many/over")), JobCommand.Action.CREATE));
        assertFalse(refused.getResult().wasSuccess());
        assertTrue(refused.getResult().getMessage().contains(Integer.toString(License.EVALUATION_MAX_JOBS)), refused.toString());
        assertNull(DataManager.getInstance(admin.getHazelcast()).getJob(Name.parse("/many/over")));
    }

}
