package com.melrelix.agent.service;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Output;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * A shell (bash) that runs commands one after another: on this host, or on another host through
 * ssh. It is one process for its whole life, so "$$" stays the same for every command it runs
 * (CommandService saves it in the pid file and later finds the job among its children).
 */
public class Shell {

  static Logger logger = LogUtils.getLogger(Shell.class);

  @StringConfig.Annotation(defaultValue="ssh -T -o BatchMode=yes",
      description="The ssh command that opens a shell on another host; the user (-l) and host follow.")
  public static final String COMMAND_SSH = "melrelix.agent.command.ssh";

  /** Ends the lines of a command's output; the exit value follows it on standard output. */
  private final String marker = "__MELRELIX_" + UUID.randomUUID().toString().replace("-", "") + "__";
  /** The end of a stream. */
  private static final String EOF = new String("EOF");

  static {
    Configs.addConfigs(Shell.class);
  }

  /** The PATH of the shell's host. */
  public String PATH = "/usr/local/bin:/usr/bin:/bin";

  private final String hostName;
  private final Process process;
  private final Writer stdin;
  private final BlockingQueue<String> stdout = new LinkedBlockingQueue<String>();
  private final BlockingQueue<String> stderr = new LinkedBlockingQueue<String>();
  private Program.OS os = Program.OS.of(Program.getOsName());
  private boolean connected = false;
  private Output output = new Output();
  private String errorMessage = "";
  private int exitValue = -1;
  private int[] acceptedExitValues = {0};

  /**
   * Starts a shell.
   *
   * @param hostName The host, or null for this one (no ssh).
   * @param userName The user to ssh as, or null for the agent's user.
   * @param environment Variables exported in the shell.
   */
  public Shell(String hostName, String userName, Map<String, String> environment) throws IOException {
    this.hostName = hostName != null ? hostName : "localhost";
    String bash = Configs.get(Configs.COMMAND_BASH);
    List<String> command = new ArrayList<String>();
    if (hostName != null) {
      command.addAll(Arrays.asList(StringUtils.split(Configs.<String>get(COMMAND_SSH))));
      if (userName != null) {
        command.add("-l");
        command.add(userName);
      }
      command.add(hostName);
    }
    command.add(bash);
    process = new ProcessBuilder(command).start();
    stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    read(process.getInputStream(), stdout);
    read(process.getErrorStream(), stderr);

    StringBuilder init = new StringBuilder("set -o pipefail");
    if (environment != null) {
      for (Map.Entry<String, String> entry : environment.entrySet()) {
        init.append("; export ").append(quote(entry.getKey())).append('=').append(quote(entry.getValue()));
      }
    }
    connected = true;
    if (executeCommand(init.append("; uname -s; printf '%s\\n' \"$PATH\"").toString()) == 0
        && output.getLines().size() >= 2) {
      os = Program.OS.of(output.getFirstLine());
      PATH = output.getLastLine();
    } else {
      if (StringUtils.isNullOrEmpty(errorMessage)) {
        errorMessage = Localise.format("%1$s did not start", StringUtils.join(" ", command));
      }
      close();
    }
  }

  private static String quote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  private void read(final InputStream in, final BlockingQueue<String> lines) {
    ThreadUtils.submit(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        for (String line; (line = reader.readLine()) != null; ) {
          lines.add(line);
        }
      } catch (IOException e) {
        Localise.logDebug(logger, "%1$s: %2$s", hostName, e.getMessage());
      } finally {
        lines.add(EOF);
      }
    });
  }

  public boolean isConnected() {
    return connected;
  }

  /** The standard error of the last command, or why the shell could not start. */
  public String getErrorMessage() {
    return errorMessage;
  }

  public Program.OS getOS() {
    return os;
  }

  /** The standard output of the last command. */
  public Output getOutput() {
    return output;
  }

  public int getExitValue() {
    return exitValue;
  }

  /** True if the last command's exit value is one of those it accepted. */
  public boolean wasSuccess() {
    for (int value : acceptedExitValues) {
      if (value == exitValue) {
        return true;
      }
    }
    return false;
  }

  public int executeCommand(String command) throws IOException {
    return executeCommand(command, null, false);
  }

  public int executeCommand(String command, List<String> input, boolean log, int... acceptedExitValues) throws IOException {
    return executeCommand(new Output.Builder(), command, input, log, acceptedExitValues);
  }

  /**
   * Runs a command and waits for it to end.
   *
   * @param builder Collects the standard output, within its limits.
   * @param command The command line.
   * @param input Lines that follow the command line (the body of its here-document), or null.
   * @param log Log the command at info level rather than debug.
   * @param acceptedExitValues The exit values that wasSuccess accepts; none: 0.
   * @return The exit value; -1 if the shell ended.
   */
  public synchronized int executeCommand(Output.Builder builder, String command, List<String> input, boolean log,
      int... acceptedExitValues) throws IOException {
    this.acceptedExitValues = acceptedExitValues.length > 0 ? acceptedExitValues : new int[] {0};
    exitValue = -1;
    output = new Output();
    errorMessage = "";
    if (!connected) {
      errorMessage = Localise.format("Not connected to %s", hostName);
      return exitValue;
    }
    if (log) {
      Localise.logInfo(logger, "%1$s: %2$s", hostName, command);
    } else {
      Localise.logDebug(logger, "%1$s: %2$s", hostName, command);
    }

    StringBuilder text = new StringBuilder(command).append('\n');
    if (input != null) {
      for (String line : input) {
        text.append(line).append('\n');
      }
    }
    text.append(String.format("printf '%%s %%d\\n' %1$s $?; printf '%%s\\n' %1$s >&2%n", marker));
    try {
      stdin.write(text.toString());
      stdin.flush();

      String last = readUntilMarker(stdout, builder);
      if (last != null) {
        exitValue = Integer.parseInt(last.trim());
      }
      List<String> errors = new ArrayList<String>();
      for (String line; (line = stderr.poll(last != null ? 10 : 2, TimeUnit.SECONDS)) != null && line != EOF; ) {
        int i = line.indexOf(marker);
        if (i >= 0) {
          if (i > 0) {
            errors.add(line.substring(0, i));
          }
          break;
        }
        errors.add(line);
      }
      errorMessage = StringUtils.join("\n", errors).trim();
      if (last == null) {
        connected = false;
        if (errorMessage.isEmpty()) {
          errorMessage = Localise.format("Connection to %s closed", hostName);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } catch (IOException e) {
      connected = false;
      errorMessage = e.getMessage();
      throw e;
    } finally {
      output = builder.build();
    }
    return exitValue;
  }

  /** Reads the output of a command; returns what follows the marker, or null at the end. */
  private String readUntilMarker(BlockingQueue<String> lines, Output.Builder builder) throws InterruptedException {
    for (String line; (line = lines.take()) != EOF; ) {
      int i = line.indexOf(marker);
      if (i >= 0) {
        if (i > 0) {
          builder.addLine(line.substring(0, i));
        }
        return line.substring(i + marker.length());
      }
      builder.addLine(line);
    }
    lines.add(EOF);
    return null;
  }

  public void close() {
    connected = false;
    try {
      stdin.write("exit\n");
      stdin.close();
    } catch (IOException e) {
      // gone already
    }
    try {
      if (!process.waitFor(5, TimeUnit.SECONDS)) {
        process.destroy();
      }
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
    }
  }
}
