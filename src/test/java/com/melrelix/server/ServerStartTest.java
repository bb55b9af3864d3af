package com.melrelix.server;

import com.melrelix.core.Name;
import com.melrelix.core.job.CalendarUpdateJob;
import com.melrelix.core.job.CommandJob;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.HazelcastMessageSerializer;
import com.melrelix.messaging.message.PersistUpdate;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's start-up and its git persistence, through the program as an operator runs it. */
class ServerStartTest
{
    private static final Name JOB = Name.parse("/test/hello");

    @TempDir
    Path temp;

    private Path dataDir(String name) throws IOException
    {
        return Files.createDirectories(temp.resolve(name));
    }

    private static String git(Path dir, String... args) throws IOException, InterruptedException
    {
        String[] command = new String[args.length + 3];

        command[0] = "git";
        command[1] = "-C";
        command[2] = dir.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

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
            Path job = data.resolve("job/admin/updaters/calendar.job");
            assertTrue(Files.isDirectory(data.resolve(".git")), server.getOutput());
            assertTrue(ServerProcess.waitFor(() -> Files.isRegularFile(job), 20_000), server.getOutput());
            assertTrue(committed(data, "job:" + CalendarUpdateJob.NAME + " created"), git(data, "log", "--stat"));
            // Commits carry the time of the change (git takes seconds).
            long committed = Long.parseLong(git(data, "log", "-1", "--format=%at").trim());
            assertTrue(Math.abs(committed - System.currentTimeMillis() / 1000) < 3600, "commit time " + committed);
            assertEquals(0, server.stop(), server.getOutput());
        }
    }

    @Test
    void savedJobIsReloadedAfterRestart() throws Exception
    {
        Path data = dataDir("restart");
        String cluster = "test-" + UUID.randomUUID();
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
                client.shutdown();
            }
            assertTrue(committed(data, "job:/test/hello created"), server.getOutput() + git(data, "log"));
            assertEquals(0, server.stop(), server.getOutput());
        }
        try (ServerProcess server = ServerProcess.start(data, cluster, port))
        {
            server.waitForStart();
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

    @Test
    void serverPastLicenceLimitIsRefused() throws Exception
    {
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
                    assertEquals(1, third.waitForExit(ServerProcess.START_MS), third.getOutput());
                    assertTrue(third.getOutput().contains("2 of 2 servers are running"), third.getOutput());
                }
                assertTrue(second.isAlive() && first.isAlive());
            }
        }
    }
}
