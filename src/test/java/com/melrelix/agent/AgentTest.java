/*
 * Starts one server child process and one agent child process in a cluster with a random name,
 * then connects a Hazelcast client to the server's address and drives command jobs through it.
 * Each test puts a job in the shared job map and asks the job manager to start or kill it by name.
 * It then polls the status map until the job's latest status passes a test, and fails with both
 * processes' output after 30 seconds. Setup runs in a fixed order: server, agent, client, then a
 * check that the agent registered under this host's lower-cased name.
 */
package com.melrelix.agent;

import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.HazelcastMessageSerializer;
import com.melrelix.server.DataManager;
import com.melrelix.server.JobManager;
import com.melrelix.server.JobStatusManager;
import com.melrelix.server.ServerProcess;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;

import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Command jobs run by an agent (a child JVM) for a server (another one), started through a
 * client of the cluster: one server and one agent for the whole class.
 */
class AgentTest
{
    /**
     * The group is "/agent" followed by the first eight hex characters of a random UUID with its
     * dashes removed. Each job name is this group, a slash and the test's own name, so jobs from
     * different runs get different names.
     */
    private static final String GROUP = "/agent" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static ServerProcess server;
    private static AgentProcess agent;
    private static HazelcastInstance client;

    @BeforeAll
    static void start() throws Exception
    {
        // The client is configured with this cluster name as its group name, so it joins only the
        // cluster this setup starts.
        String cluster = "agent-" + UUID.randomUUID();
        int port = ServerProcess.freePort();
        String address = ServerProcess.localHost() + ":" + port;

        // The server must be up before the agent is created, because the agent is given the
        // server's address to connect to.
        server = ServerProcess.start(ServerProcess.newDataDir("melrelix-agent"), cluster, port);
        server.waitForStart();
        agent = new AgentProcess(cluster, address);
        agent.waitForStart();
        // The client uses the same group name and address as the agent, and registers the
        // project's serializer so that values read from the cluster maps can be decoded.
        ClientConfig config = new ClientConfig();
        config.getGroupConfig().setName(cluster);
        config.getNetworkConfig().addAddress(address);
        HazelcastMessageSerializer.register(config.getSerializationConfig());
        client = HazelcastClient.newHazelcastClient(config);
        // The agent map is keyed by lower-cased host name. If the agent never registered, the
        // failure message is the agent's output.
        assertTrue(Hazelcast.getAgentMap(client).containsKey(NetUtils.getHostName().toLowerCase()), agent.getOutput());
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The client is shut down before the processes. The try/finally stops the server even when
        // the agent's exit code is not 0 and the assertion throws.
        if (client != null)
            client.shutdown();
        try
        {
            if (agent != null)
                assertEquals(0, agent.stop(), agent.getOutput());
        }
        finally
        {
            if (server != null)
                server.stop();
        }
    }

    /**
     * Builds a command job that runs on this host as the current user. Each call also replaces the
     * root group's property list, so it holds just PATH whichever test runs first.
     */
    private static CommandJob job(String name, String command)
    {
        CommandJob job = new CommandJob(Name.parse(GROUP + "/" + name)).setHostName(NetUtils.getHostName())
            .setUserName(Program.getUserName()).setCommand(new Command(command));
        // PATH comes from the root group's properties, which every job inherits.
        com.melrelix.messaging.Hazelcast.getPropertyMap(client).put(Name.ROOT,
            new com.melrelix.messaging.message.PropertyList(Name.ROOT, java.util.List.of(new Property("PATH", "/usr/bin:/bin"))));
        return job;
    }

    /**
     * execute is given only the job's name, so the job is stored in the job map under that name
     * first. The USER trigger set here is what the first test checks.
     */
    private static void run(Job job, Job.Action action)
    {
        DataManager.getInstance(client).getJobs().put(job.getName(), job);
        JobManager.getInstance(client).execute(job.getName(), action, new Trigger(Trigger.Type.USER, "test"), null);
    }

    /**
     * Reads the encoded status bytes kept under the job's name and decodes them with fromProto,
     * giving null while the job has no status yet. Checked exceptions are wrapped so this can be
     * called from the polling lambda.
     */
    private static Status status(Name name)
    {
        try
        {
            byte[] data = (byte[]) client.getMap(JobStatusManager.STATUS_MAP_NAME).get(name);
            return data != null ? new Status().fromProto(data) : null;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the job's latest status to pass a test, and returns it. */
    private static Status await(Job job, Predicate<Status> test) throws InterruptedException
    {
        // Each poll re-reads the map and checks for null before calling the test. After the wait
        // the status is read once more and returned.
        if (!ServerProcess.waitFor(() -> status(job.getName()) != null && test.test(status(job.getName())), 30_000))
            fail("status " + status(job.getName()) + "\n--- server:\n" + server.getOutput() + "\n--- agent:\n" + agent.getOutput());
        return status(job.getName());
    }

    /**
     * A run counts as ended once its status is inactive, whatever its result.
     */
    private static boolean ended(Status status)
    {
        return status.isInactive();
    }

    @Test
    void commandRunsAndItsStatusAndOutputReachTheServer() throws Exception
    {
        // echo writes one line, which comes back to the server as the first line of the status
        // output.
        CommandJob job = job("hello", "echo hello");
        run(job, Job.Action.START);
        Status status = await(job, AgentTest::ended);
        assertEquals(Status.Result.SUCCESS, status.getResult(), status.toString());
        assertEquals("hello", status.getOutput().getFirstLine());
        assertEquals(Trigger.Type.USER, status.getTrigger().getType());
    }

    @Test
    void killedJobEndsKilled() throws Exception
    {
        // Waiting for RUNNING before the kill makes sure there is a process to kill. The run then
        // ends with KILLED rather than with sleep's own exit.
        CommandJob job = job("sleep", "sleep 60");
        run(job, Job.Action.START);
        await(job, s -> s.getState() == Status.State.RUNNING);
        run(job, Job.Action.KILL);
        assertEquals(Status.Result.KILLED, await(job, AgentTest::ended).getResult());
    }

    @Test
    void commandWithPipeIsRefused() throws Exception
    {
        // The pipe is refused rather than run, and the run ends with ERROR and a message that
        // mentions pipes.
        CommandJob job = job("pipe", "echo hello | cat");
        run(job, Job.Action.START);
        Status status = await(job, AgentTest::ended);
        assertEquals(Status.Result.ERROR, status.getResult());
        assertTrue(status.getMessage().contains("pipes"), status.getMessage());
    }

    @Test
    void inputLinesReachStandardInput() throws Exception
    {
        CommandJob job = job("input", "cat");
        // cat copies standard input to its output, so both lines come back unchanged, with the
        // quotes and $HOME neither removed nor expanded.
        job.getCommand().setInput("one", "two 'three' $HOME");
        run(job, Job.Action.START);
        Status status = await(job, AgentTest::ended);
        assertEquals(Status.Result.SUCCESS, status.getResult(), status.toString());
        assertEquals(java.util.List.of("one", "two 'three' $HOME"), status.getOutput().getLines());
    }

    @Test
    void secondStartOfRunningJobIsRefused() throws Exception
    {
        // The second START ends with ERROR "Already running", yet the status stays active and
        // keeps the first run's start timestamp. The KILL afterwards ends the first run.
        CommandJob job = job("twice", "sleep 60");
        run(job, Job.Action.START);
        long started = await(job, s -> s.getState() == Status.State.RUNNING).getStartTimestamp();
        run(job, Job.Action.START);
        Status refused = await(job, s -> s.getResult() == Status.Result.ERROR);
        assertEquals("Already running", refused.getMessage());
        assertTrue(refused.isActive());
        assertEquals(started, refused.getStartTimestamp());
        run(job, Job.Action.KILL);
        assertEquals(Status.Result.KILLED, await(job, AgentTest::ended).getResult());
    }

    @Test
    void echoJobEndsAsItsEchoSuccessSays() throws Exception
    {
        // The job's host is set to "echo" and its run length comes from echo.run. With
        // echo.success "100" the run ends in SUCCESS, and with "0" it ends in ERROR.
        for (String success : new String[] {"100", "0"})
        {
            CommandJob job = job("echo" + success, "true");
            job.setHostName("echo");
            job.setProperty(new Property("echo.run", "200 milliseconds", Property.Type.VARIABLE, false));
            job.setProperty(new Property("echo.success", success, Property.Type.VARIABLE, false));
            run(job, Job.Action.START);
            Status status = await(job, AgentTest::ended);
            assertEquals(success.equals("100") ? Status.Result.SUCCESS : Status.Result.ERROR, status.getResult(), status.toString());
        }
    }
}
