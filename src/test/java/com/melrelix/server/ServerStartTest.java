/*
 * Tests the server as an operator runs it. Most tests start App as a child process through
 * ServerProcess on a temporary data directory, then check its git repository, its reload after a
 * restart, its cluster maps, and its refusal past the licence limit; one test drives Persist
 * directly. Clients reach a server either as plain Hazelcast clients with the message serializer
 * registered, or as an admin CommandConnection after the static Configs are pointed at the test's
 * cluster and port. git runs the git command line on a data directory, and committed polls the
 * commit messages until an expected entry appears. Tests that require a clean stop call stop
 * themselves and expect exit code 0.
 */
package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.job.CalendarUpdateJob;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.HazelcastMessageSerializer;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.PersistUpdate;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's start-up and its git persistence, through the program as an operator runs it. */
class ServerStartTest
{
    /**
     * One job name, shared by the restart test and the repository test.
     */
    private static final Name JOB = Name.parse("/test/hello");

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so data directories
     * and .ics files never carry over between tests.
     */
    @TempDir
    Path temp;

    /**
     * Creates one subdirectory of the test's temporary directory for each server's data.
     */
    private Path dataDir(String name) throws IOException
    {
        return Files.createDirectories(temp.resolve(name));
    }

    /**
     * Builds the command as git -C dir followed by the arguments; for example git(d, "log", "-1")
     * runs git -C d log -1. Errors are merged into the returned text, and the exit code is not
     * checked.
     */
    private static String git(Path dir, String... args) throws IOException, InterruptedException
    {
        String[] command = new String[args.length + 3];

        command[0] = "git";
        command[1] = "-C";
        command[2] = dir.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so the child cannot block on a full pipe while
        // the test waits for it.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /**
     * Polls the commit messages every 200 ms for up to 20 s; any exception, such as no repository
     * yet, counts as not committed yet.
     */
    private static boolean committed(Path dir, String entry) throws InterruptedException
    {
        return ServerProcess.waitFor(() -> {
            try
            {
                return git(dir, "log", "--format=%B").contains(entry);
            }
            catch (Exception e)
            {
                return false;
            }
        }, 20_000);
    }

    /**
     * Registers the messaging serializer so that the topic messages and map values this test sends
     * and reads can be serialized; logging is turned off to keep the test output small.
     */
    private static HazelcastInstance client(String cluster, int port)
    {
        ClientConfig config = new ClientConfig();

        config.getGroupConfig().setName(cluster);
        config.getNetworkConfig().addAddress(ServerProcess.localHost() + ":" + port);
        config.setProperty("hazelcast.logging.type", "none");
        HazelcastMessageSerializer.register(config.getSerializationConfig());
        return HazelcastClient.newHazelcastClient(config);
    }

    @Test
    void emptyDataDirectoryGetsRepositoryAndCalendarUpdateJob() throws Exception
    {
        Path data = dataDir("empty");
        String cluster = "test-" + UUID.randomUUID();

        try (ServerProcess server = ServerProcess.start(data, cluster, ServerProcess.freePort()))
        {
            server.waitForStart();
            // The calendar update job is expected to be written under job/, with its name as the
            // path.
            Path job = data.resolve("job/admin/updaters/calendar.job");
            assertTrue(Files.isDirectory(data.resolve(".git")), server.getOutput());
            // The file is written some time after the start line, hence the polling.
            assertTrue(ServerProcess.waitFor(() -> Files.isRegularFile(job), 20_000), server.getOutput());
            // Commit messages take the form "job:" + name + " created".
            assertTrue(committed(data, "job:" + CalendarUpdateJob.NAME + " created"), git(data, "log", "--stat"));
            // Commits carry the time of the change (git takes seconds).
            long committed = Long.parseLong(git(data, "log", "-1", "--format=%at").trim());
            // %at gives Unix seconds, so the current time is divided by 1000; an hour of slack
            // still fails a commit dated far from now.
            assertTrue(Math.abs(committed - System.currentTimeMillis() / 1000) < 3600, "commit time " + committed);
            // stop sends TERM; 0 means the server shut down cleanly.
            assertEquals(0, server.stop(), server.getOutput());
        }
    }

    @Test
    void savedJobIsReloadedAfterRestart() throws Exception
    {
        Path data = dataDir("restart");
        String cluster = "test-" + UUID.randomUUID();
        // The same port is reused for the restart so the second run listens where the first did.
        int port = ServerProcess.freePort();

        try (ServerProcess server = ServerProcess.start(data, cluster, port))
        {
            server.waitForStart();
            HazelcastInstance client = client(cluster, port);
            try
            {
                // What PersistManager.save publishes: every member commits it to its repository.
                Hazelcast.getPersistUpdatesTopic(client).publish(new PersistUpdate(0, System.currentTimeMillis(), null,
                    PersistUpdate.Type.SAVE, JOB, new CommandJob(JOB)));
            }
            finally
            {
                // The client is shut down straight after publishing; the commit is then awaited
                // from the repository itself.
                client.shutdown();
            }
            // The commit shows the update was on disk before the stop, so the restart below can
            // only find the job through the repository.
            assertTrue(committed(data, "job:/test/hello created"), server.getOutput() + git(data, "log"));
            assertEquals(0, server.stop(), server.getOutput());
        }
        // A restart on the same data directory and cluster.
        try (ServerProcess server = ServerProcess.start(data, cluster, port))
        {
            server.waitForStart();
            // The two jobs are the published one and the calendar update job made on the first
            // start.
            assertTrue(server.getOutput().contains("with 2 jobs"), server.getOutput());
            // The ACLs, host ACLs and protected lists load back as they were: nothing to save.
            Thread.sleep(2000);
            assertTrue(!server.getOutput().contains("Could not"), server.getOutput());
            HazelcastInstance client = client(cluster, port);
            try
            {
                assertTrue(DataManager.getInstance(client).getJobs().containsKey(JOB));
                assertTrue(DataManager.getInstance(client).getJobs().containsKey(CalendarUpdateJob.NAME));
            }
            finally
            {
                client.shutdown();
            }
        }
    }

    /**
     * The repository on its own: no first commit before the first, and a message file that
     * could not be loaded leaves later updates committed.
     */
    @Test
    void repositoryCommitsAfterFailedLoadAndNamesItsFirstCommit() throws Exception
    {
        Path data = dataDir("persist");
        // A Persist on the data directory by itself, with no server running.
        Persist persist = new Persist(data.toFile(), InetAddress.getLoopbackAddress(), null);

        // Before any commit, the first commit id is empty.
        assertEquals("", persist.getFirstCommitId());
        Files.createDirectories(data.resolve("job/test"));
        // These bytes cannot be loaded as a message, so load must throw PersistException.
        Files.write(data.resolve("job/test/damaged.job"), new byte[] {0, 0, 0, 0, 1});
        // The loader callback ignores whatever loads; only the exception matters here.
        assertThrows(Persist.PersistException.class, () -> persist.load((name, message) -> {}, "job"));
        // After the failed load, an update must still be committed.
        persist.update(new PersistUpdate(0, System.currentTimeMillis(), null, PersistUpdate.Type.SAVE, JOB, new CommandJob(JOB)));
        assertTrue(git(data, "log", "--format=%B").contains("job:/test/hello created"), git(data, "status"));
        // rev-list --max-parents=0 HEAD lists the root commit, and --abbrev-commit shortens its
        // id; getFirstCommitId must return that same short id.
        assertEquals(git(data, "rev-list", "--abbrev-commit", "--max-parents=0", "HEAD").trim(), persist.getFirstCommitId());
    }

    /**
     * A small iCalendar with one all-day event and CRLF line breaks, as the format uses; the name
     * goes into X-WR-CALNAME, so the tests can tell a refreshed copy by its name.
     */
    private static String icalendar(String name)
    {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:" + name + "\r\nBEGIN:VEVENT\r\n"
            + "UID:1@test\r\nDTSTAMP:20000101T000000Z\r\nDTSTART;VALUE=DATE:20000101\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    /**
     * Configs is static, so this points every later connection in this JVM at the given cluster
     * and server; the login uses the admin password set in the server's environment at its first
     * start.
     */
    private static CommandConnection admin(String cluster, int port) throws Exception
    {
        Configs.set(Configs.CLUSTER_NAME, cluster);
        Configs.set(Configs.SERVER_NAMES, ServerProcess.localHost() + ":" + port);
        return new CommandConnection("admin", "admin-password", Connection.Type.CLI, null, null);
    }

    /**
     * Asks the server for the licence's instance id.
     */
    private static String instance(CommandConnection admin)
    {
        return ((LicenseQuery.Response) admin.sendReceive(new LicenseQuery(LicenseQuery.Type.INSTANCE))).getInstance();
    }

    /**
     * What a server accepted outlives a stop: a burst of jobs (in a group named active) TERM
     * follows at once, an iCalendar the update job refreshed, the licence's instance id; and a
     * joining server's copy holds them.
     */
    @Test
    void acceptedChangesOutliveStopAndReachJoiningServer() throws Exception
    {
        Path data = dataDir("kept"), source = temp.resolve("days.ics");
        String cluster = "test-" + UUID.randomUUID(), instance = null;
        // 80 jobs make a burst that is still in progress when the TERM comes.
        int port = ServerProcess.freePort(), jobs = 80;
        URI uri = source.toUri();

        Files.writeString(source, icalendar("First"));
        try (ServerProcess server = ServerProcess.start(data, cluster, port, Map.of(UserManager.ADMIN_PASSWORD, "admin-password")))
        {
            server.waitForStart();
            // Waits until the admin user is committed before logging in as that user.
            assertTrue(committed(data, "Administrator admin created"), server.getOutput());
            CommandConnection admin = admin(cluster, port);
            try
            {
                // Kept so it can be compared after the restart.
                instance = instance(admin);
                Calendar calendar = new Calendar(Name.parse("/days"));
                calendar.addInclusiveCalendar(uri);
                assertTrue(admin.sendReceive(new CalendarCommand(calendar, CalendarCommand.Action.CREATE)).getResult().wasSuccess());
                // Rewritten after the calendar is created, so only a refresh by the update job can
                // bring in "Refreshed".
                Files.writeString(source, icalendar("Refreshed"));
                assertTrue(admin.sendReceive(new JobControl(CalendarUpdateJob.NAME, Job.Action.START)).getResult().wasSuccess());
                // Polls the cluster's iCalendar map, keyed by the source URI, until the refreshed
                // content appears.
                assertTrue(ServerProcess.waitFor(() -> Hazelcast.getICalendarMap(admin.getHazelcast()).get(uri).getData()
                    .contains("Refreshed"), 20_000), server.getOutput());
                // Each create must succeed, and the stop follows at once with no wait for commits.
                for (int i = 0; i < jobs; i++)
                    assertTrue(admin.sendReceive(new JobCommand(new TriggerJob(Name.parse("/active/job" + i)), JobCommand.Action.CREATE))
                        .getResult().wasSuccess());
            }
            finally
            {
                admin.close();
            }
            assertEquals(0, server.stop(), server.getOutput());
        }
        // With the source gone, the refreshed content after the restart can only come from what
        // was saved.
        Files.delete(source);
        // The restart has no admin password in its environment; the admin user comes back from the
        // repository.
        try (ServerProcess server = ServerProcess.start(data, cluster, port))
        {
            server.waitForStart();
            CommandConnection admin = admin(cluster, port);
            try
            {
                DataManager manager = DataManager.getInstance(admin.getHazelcast());
                for (int i = 0; i < jobs; i++)
                    assertTrue(manager.getJobs().containsKey(Name.parse("/active/job" + i)), "job" + i + " " + git(data, "log", "--stat"));
                assertTrue(Hazelcast.getICalendarMap(admin.getHazelcast()).get(uri).getData().contains("Refreshed"), git(data, "log"));
                // The licence's instance id must survive the restart unchanged.
                assertEquals(instance, instance(admin));
            }
            finally
            {
                admin.close();
            }
            // A server with an empty data directory joins the same cluster through the running
            // server's port.
            try (ServerProcess joining = ServerProcess.start(dataDir("joining"), cluster, port))
            {
                joining.waitForStart();
                // The joiner's own data directory must hold the cluster's jobs, shown by the first
                // of the burst.
                assertTrue(Files.isRegularFile(temp.resolve("joining/job/active/job0.job")), joining.getOutput());
            }
        }
    }

    /** A job's calendar follows a refresh of its iCalendar and a new definition of the calendar. */
    @Test
    void calendarJobFollowsChangesToItsCalendar() throws Exception
    {
        Path first = temp.resolve("first.ics"), second = temp.resolve("second.ics");
        String cluster = "test-" + UUID.randomUUID();
        int port = ServerProcess.freePort();
        Name days = Name.parse("/days");

        // The daily RRULE makes the single event repeat every day.
        Files.writeString(first, icalendar("First").replace("END:VEVENT", "RRULE:FREQ=DAILY\r\nEND:VEVENT"));
        Files.writeString(second, icalendar("Second").replace("END:VEVENT", "RRULE:FREQ=DAILY\r\nEND:VEVENT"));
        try (ServerProcess server = ServerProcess.start(dataDir("calendar"), cluster, port, Map.of(UserManager.ADMIN_PASSWORD, "admin-password")))
        {
            server.waitForStart();
            CommandConnection admin = admin(cluster, port);
            try
            {
                // Calendar instances, grouped by calendar name, as the cluster holds them.
                MultiMap<Name, CalendarInstance> instances = Hazelcast.getCalendarInstanceMap(admin.getHazelcast());
                Calendar calendar = new Calendar(days);
                calendar.addInclusiveCalendar(first.toUri());
                assertTrue(admin.sendReceive(new CalendarCommand(calendar, CalendarCommand.Action.CREATE)).getResult().wasSuccess());
                // The job uses calendar /days and is scheduled at the START boundary of its days.
                Job job = new TriggerJob(Name.parse("/dated")).setCalendar(days).addSchedule(new CalendarSchedule(CalendarSchedule.Boundary.START));
                assertTrue(admin.sendReceive(new JobCommand(job, JobCommand.Action.CREATE)).getResult().wasSuccess());
                // An instance for /days appears once the job is in.
                assertTrue(ServerProcess.waitFor(() -> instances.containsKey(days), 20_000), server.getOutput());

                // The job's instance no longer holds the iCalendar as it was before the refresh.
                Files.writeString(first, icalendar("Refreshed").replace("END:VEVENT", "RRULE:FREQ=DAILY\r\nEND:VEVENT"));
                // REFRESH reloads the calendar's iCalendar from the rewritten file.
                assertTrue(admin.sendReceive(new CalendarCommand(days, CalendarCommand.Action.REFRESH)).getResult().wasSuccess());
                // Each instance's first inclusive calendar must carry the refreshed data.
                assertTrue(ServerProcess.waitFor(() -> instances.get(days).stream().allMatch(i -> i.getInclusiveCalendars().get(0)
                    .getData().getData().contains("Refreshed")), 20_000), server.getOutput());

                // Nor, once rebuilt for the job, the iCalendar the calendar no longer has.
                assertTrue(admin.sendReceive(new JobCommand(job, JobCommand.Action.UPDATE)).getResult().wasSuccess());
                assertTrue(ServerProcess.waitFor(() -> instances.containsKey(days), 20_000), server.getOutput());
                // A new definition of /days whose only inclusive calendar is the second file.
                calendar = new Calendar(days);
                calendar.addInclusiveCalendar(second.toUri());
                assertTrue(admin.sendReceive(new CalendarCommand(calendar, CalendarCommand.Action.UPDATE)).getResult().wasSuccess());
                // Not polled: the instances must already point at the second file once the UPDATE
                // command has returned.
                assertTrue(instances.get(days).stream().allMatch(i -> i.getInclusiveCalendars().get(0).getURI().equals(second.toUri())));
            }
            finally
            {
                admin.close();
            }
        }
    }

    @Test
    void serverPastLicenceLimitIsRefused() throws Exception
    {
        // A fresh cluster, so no servers from other tests count against the limit.
        String cluster = "test-" + UUID.randomUUID();
        int port = ServerProcess.freePort();

        // The evaluation licence allows two servers.
        try (ServerProcess first = ServerProcess.start(dataDir("first"), cluster, port))
        {
            first.waitForStart();
            try (ServerProcess second = ServerProcess.start(dataDir("second"), cluster, port))
            {
                second.waitForStart();
                try (ServerProcess third = ServerProcess.start(dataDir("third"), cluster, port))
                {
                    // The third server must exit by itself with code 1 within START_MS; -1 would
                    // mean it was still running.
                    assertEquals(1, third.waitForExit(ServerProcess.START_MS), third.getOutput());
                    // The refused server's output gives the count it met.
                    assertTrue(third.getOutput().contains("2 of 2 servers are running"), third.getOutput());
                }
                // Refusing the third server must leave both running servers up.
                assertTrue(second.isAlive() && first.isAlive());
            }
        }
    }
}
