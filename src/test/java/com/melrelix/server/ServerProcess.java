package com.melrelix.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A server (App, through its main) run in a child JVM, as it is run for real, so that each test
 * can stop it with a signal and a refused server's exit does not end the tests. Shared by the
 * server tests: start one with start(dataDir, cluster, port), wait for its output with
 * waitFor(text), stop it with stop().
 */
public class ServerProcess implements AutoCloseable
{
    /** How long a server may take to start. */
    public static final long START_MS = 90_000;

    private final Process process;
    private final StringBuffer output = new StringBuffer();

    private ServerProcess(List<String> command, Map<String, String> environment) throws IOException
    {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);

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
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts a server on a data directory, in a cluster of its own name, listening on a port of
     * this machine (or the next free one after it) and joining the server there.
     */
    public static ServerProcess start(Path dataDir, String cluster, int port) throws IOException
    {
        return start(dataDir, cluster, port, Map.of());
    }

    /** As start(dataDir, cluster, port), with more environment variables, such as MELRELIX_ADMIN_PASSWORD. */
    public static ServerProcess start(Path dataDir, String cluster, int port, Map<String, String> environment) throws IOException
    {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>();

        command.add(new File(System.getProperty("java.home"), "bin/java").toString());
        command.add("-cp");
        command.add(classPath);
        command.add(App.class.getName());
        command.add("--data");
        command.add(dataDir.toString());
        command.add("--cluster");
        command.add(cluster);
        command.add(localHost() + ":" + port);
        return new ServerProcess(command, environment);
    }

    /** The name of this machine's loopback address. */
    public static String localHost()
    {
        return InetAddress.getLoopbackAddress().getHostName();
    }

    public static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    public static Path newDataDir(String prefix) throws IOException
    {
        return Files.createTempDirectory(prefix);
    }

    public String getOutput()
    {
        return this.output.toString();
    }

    public boolean isAlive()
    {
        return this.process.isAlive();
    }

    /**
     * Waits until the server has printed a text; false if it stops or the time runs out first.
     */
    public boolean waitFor(String text, long ms) throws InterruptedException
    {
        return waitFor(() -> getOutput().contains(text) || !isAlive(), ms) && getOutput().contains(text);
    }

    /** Waits for the server to print that it started. */
    public void waitForStart() throws InterruptedException
    {
        if (!waitFor(" started ", START_MS))
            throw new IllegalStateException("server did not start:\n" + getOutput());
    }

    /**
     * Waits for the server to exit by itself.
     *
     * @return Its exit code, or -1 if it still runs.
     */
    public int waitForExit(long ms) throws InterruptedException
    {
        return this.process.waitFor(ms, TimeUnit.MILLISECONDS) ? this.process.exitValue() : -1;
    }

    /**
     * Stops the server as an operator would, with TERM, and waits for it.
     *
     * @return Its exit code (0 for a clean stop).
     */
    public int stop() throws InterruptedException
    {
        this.process.destroy();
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

    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(200))
            if (condition.getAsBoolean())
                return true;
        return condition.getAsBoolean();
    }
}
