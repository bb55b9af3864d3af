/*
 * Starts a child Java process on the test class path and copies its merged output, line by line,
 * into a buffer that a background thread fills. waitForStart polls that buffer for " started ";
 * stop and close end the process, forcibly if it lingers. Callers construct, wait for start, and
 * close when done, and can read getOutput at any time, including after the process has ended.
 */
package com.melrelix.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.melrelix.server.ServerProcess;

/**
 * An agent (Agent, through its main) run in a child JVM, as it is run for real, pointed at a
 * cluster by MELRELIX_CLUSTER_NAME and MELRELIX_SERVER_NAMES, and stopped with TERM.
 */
public class AgentProcess implements AutoCloseable
{
    private final Process process;
    /**
     * StringBuffer is synchronized, so the reader thread can append while test threads read.
     */
    private final StringBuffer output = new StringBuffer();

    public AgentProcess(String cluster, String servers) throws IOException
    {
        this(cluster, servers, Map.of());
    }

    /** As AgentProcess(cluster, servers), with more environment variables, such as MELRELIX_AGENT_MAIL_PORT. */
    public AgentProcess(String cluster, String servers, Map<String, String> environment) throws IOException
    {
        // Prefers the surefire.test.class.path property and falls back to this JVM's class path
        // when it is unset.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
            "-cp", classPath, Agent.class.getName()).redirectErrorStream(true);

        builder.environment().put("MELRELIX_CLUSTER_NAME", cluster);
        builder.environment().put("MELRELIX_SERVER_NAMES", servers);
        builder.environment().putAll(environment);
        this.process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(this.process.getInputStream())))
            {
                for (String line; (line = in.readLine()) != null; )
                    this.output.append(line).append('\n');
            }
            catch (IOException e)
            {
                this.output.append(e).append('\n');
            }
        });
        // As a daemon, a reader still blocked on the pipe never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public String getOutput()
    {
        return this.output.toString();
    }

    public void waitForStart() throws InterruptedException
    {
        // Waiting ends early if the process dies, then the text is checked again, so an agent that
        // exited also fails.
        if (!ServerProcess.waitFor(() -> getOutput().contains(" started ") || !this.process.isAlive(), ServerProcess.START_MS)
            || !getOutput().contains(" started "))
            throw new IllegalStateException("agent did not start:\n" + getOutput());
    }

    /** Stops the agent with TERM; returns its exit code. */
    int stop() throws InterruptedException
    {
        this.process.destroy();
        // If there is no exit within 60 seconds, the process is killed and awaited so that
        // exitValue does not throw.
        if (!this.process.waitFor(60, TimeUnit.SECONDS))
            this.process.destroyForcibly().waitFor();
        return this.process.exitValue();
    }

    @Override
    public void close() throws InterruptedException
    {
        if (this.process.isAlive())
            stop();
    }
}
