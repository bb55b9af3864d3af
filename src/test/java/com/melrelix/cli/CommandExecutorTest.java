/*
 * Starts one server in its own JVM with a random admin password, points Configs at it, and opens
 * one admin CommandConnection shared by the tests. The test class is its own CommandListener: each
 * output a CommandExecutor produces is appended to an instance list. JUnit makes a new instance
 * for each test method, so list indexes count from that test's first command.
 */
package com.melrelix.cli;

import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.server.ServerProcess;
import com.melrelix.server.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A CommandExecutor carries out command lines against a server (App in a JVM of its own) through
 * a CommandConnection.
 */
class CommandExecutorTest implements CommandListener
{
    private static final String PASSWORD = "admin-" + UUID.randomUUID();

    private static ServerProcess server;
    private static CommandConnection admin;

    /**
     * Outputs appear in the order the executor reports them, one per executed command in these
     * tests.
     */
    private final List<CommandOutput> outputs = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception
    {
        String cluster = "cli-" + UUID.randomUUID();
        int port = ServerProcess.freePort();

        server = ServerProcess.start(ServerProcess.newDataDir("melrelix-cli"), cluster, port, Map.of(UserManager.ADMIN_PASSWORD, PASSWORD));
        server.waitForStart();
        Configs.set(Configs.CLUSTER_NAME, cluster);
        Configs.set(Configs.SERVER_NAMES, ServerProcess.localHost() + ":" + port);
        admin = new CommandConnection("admin", PASSWORD, Connection.Type.CLI, null, null);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        if (admin != null)
            admin.close();
        if (server != null)
            server.close();
    }

    @Override
    public void commandOutput(CommandOutput output)
    {
        this.outputs.add(output);
    }

    @Override
    public boolean supportsHtml()
    {
        // The listener declares HTML support, and the first test checks how that output is styled.
        return true;
    }

    @Override
    public void timeZoneUpdated(TimeZone timeZone)
    {
        // No command here changes the time zone, so a call fails the test.
        throw new AssertionError("not expected");
    }

    @Test
    void jobShowShowsTheJobWithinTheCurrentGroup()
    {
        // The job is created over the connection before the executor exists, so the executor finds
        // it on the server.
        assertTrue(admin.sendReceive(new JobCommand(new TriggerJob(Name.parse("/cli/trigger")), JobCommand.Action.CREATE)).getResult().wasSuccess());
        CommandExecutor executor = new CommandExecutor(admin, this);

        // "group set" produces outputs.get(0), which is why the job's output is read at index 1.
        executor.executeCommand("group set /cli");
        assertEquals(Name.parse("/cli"), executor.getCurrentGroup());
        // The command goes through getCommand before it is executed. Afterwards "!-1" gives back
        // the same text.
        executor.executeCommand(executor.getCommand("job show trigger"));

        CommandOutput output = this.outputs.get(1);
        // No styles means the output is not an error. The relative name "trigger" is resolved
        // against the current group to /cli/trigger.
        assertTrue(output.getStyles().isEmpty(), output.getOutput());
        assertTrue(output.getOutput().contains("/cli/trigger"), output.getOutput());
        assertEquals("job show trigger", executor.getCommand("!-1"));
    }

    @Test
    void missingJobAndUnknownCommandAreErrors()
    {
        CommandExecutor executor = new CommandExecutor(admin, this);

        // Each command yields one output: index 0 for the missing job and index 1 for "job run",
        // which is not a known command. Both carry the single "bc-error" style.
        executor.executeCommand("job show /cli/none");
        executor.executeCommand("job run /cli/none");

        assertEquals(List.of("bc-error"), this.outputs.get(0).getStyles());
        assertTrue(this.outputs.get(0).getOutput().contains("No job /cli/none"), this.outputs.get(0).getOutput());
        assertEquals(List.of("bc-error"), this.outputs.get(1).getStyles());
        assertTrue(this.outputs.get(1).getOutput().contains("Unknown command"), this.outputs.get(1).getOutput());
    }
}
