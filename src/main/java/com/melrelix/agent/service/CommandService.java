/*
 * Runs command jobs for an agent, either starting a job's command or killing its running process,
 * on the local host or over ssh on the job's host. execute builds a CommandProcess, which checks
 * the request at once and then runs on a pooled thread: it opens a Shell, does the action and
 * closes the shell. A start saves ps details to a pid file, feeds the job's input as a
 * here-document and records exit value and output. A kill reads that file back, checks the process
 * still matches and kills its tree. Shell commands come from overridable format settings, and each
 * outcome reaches the listener as a Status.
 */
package com.melrelix.agent.service;

import com.melrelix.agent.EchoUtil;
import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Status.Result;
import com.melrelix.core.job.Status.State;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class CommandService extends AgentService implements LifecycleListener {

  static Logger logger = LogUtils.getLogger(CommandService.class);

  public static final String SERVICE_NAME = "Command";

  @StringConfig.Annotation(defaultValue="/tmp/.melrelix.%1$s.pid")
  public static final String FILE_PID = "melrelix.agent.job.pid.file";

  @BooleanConfig.Annotation(defaultValue=true,
      description="Check that command jobs hosts are reachable, before trying to start a job on them.")
  public static final String CHECK_HOSTS_REACHABLE = "melrelix.agent.check.hosts.reachable";

  @BooleanConfig.Annotation(defaultValue=false,
      description="ssh directly to the command job user," +" rather than ssh'ing as bc-daemon and then sudo'ing to the command job user.")
  public static final String SSH_DIRECT = "melrelix.agent.ssh.direct";

  @StringConfig.Annotation(defaultValue="cat %s")
  public static final String COMMAND_CAT = "melrelix.agent.command.cat";

  @StringConfig.Annotation(defaultValue="%s 2>&1 << '<< EOF >>'")
  public static final String COMMAND_JOB = "melrelix.agent.command.job";

  @StringConfig.Annotation(defaultValue="%1$s %2$s 2>&1 << '<< EOF >>'")
  public static final String COMMAND_JOB_ECHO = "melrelix.agent.command.job.echo";

  @StringConfig.Annotation(defaultValue="<< EOF >>")
  public static final String COMMAND_JOB_EOF = "melrelix.agent.command.job.eof";

  @StringConfig.Annotation(defaultValue="kill -9 %s")
  public static final String COMMAND_KILL = "melrelix.agent.command.kill";

  @StringConfig.Annotation(defaultValue="ps -p $$ -o pid= -o user= -o lstart= > %s")
  public static final String COMMAND_PID_SAVE = "melrelix.agent.command.pid.save";

  @StringConfig.Annotation(defaultValue="ps -p %s -o pid= -o user= -o lstart=")
  public static final String COMMAND_PROCESS = "melrelix.agent.command.process";

  @StringConfig.Annotation(defaultValue="rm %s")
  public static final String COMMAND_RM = "melrelix.agent.command.rm";

  @StringConfig.Annotation(defaultValue="%1$s")
  public static final String COMMAND_SELF = "melrelix.agent.command.self";

  @StringConfig.Annotation(defaultValue="env -i %1$s %2$s | tee -i %3$s")
  public static final String COMMAND_SELF_TEE = "melrelix.agent.command.self.tee";

  @StringConfig.Annotation(defaultValue="sudo -n -u %1$s %2$s")
  public static final String COMMAND_SUDO = "melrelix.agent.command.sudo";

  @StringConfig.Annotation(defaultValue="sudo -n -u %1$s %2$s %3$s | sudo -n -u %1$s tee -i %4$s")
  public static final String COMMAND_SUDO_TEE = "melrelix.agent.command.sudo.tee";

  @StringConfig.Annotation(defaultValue="env -i PATH='%1$s' which %2$s")
  public static final String COMMAND_WHICH = "melrelix.agent.command.which";

  @StringConfig.Annotation(defaultValue="echo",
      description="The program that runs echo jobs, in MELRELIX_BIN_DIR (when set) unless it holds a path.")
  public static final String ECHO_COMMAND = "melrelix.echo.command";

  @StringConfig.Annotation(startup=true)
  public static final String BIN_DIR = "MELRELIX_BIN_DIR";

  private static void initConfigs() {
    Configs.addConfigs(CommandService.class);
  }
  /**
   * Each CommandProcess constructor reads this once, so a change affects only processes built
   * afterwards; when true, even the local host and echo hosts are reached over ssh.
   */
  private boolean alwaysUseSsh = false;

  static {
    // Registers the annotated setting names above when the class loads, so Configs.get on them
    // works before any instance exists.
    initConfigs();
  }

  public CommandService() {
    this(null);
  }

  /**
   * With a null instance, as the no-argument constructor passes, no lifecycle listener is added
   * and the settings are registered only by the static block.
   */
  public CommandService(HazelcastInstance hazelcast) {
    super(SERVICE_NAME);
    if (hazelcast != null) {
      hazelcast.getLifecycleService().addLifecycleListener(this);
    }
  }

  @Override
  protected void init() {
  }

  /**
   * Returns this so it can be chained after construction.
   */
  public CommandService setAlwaysUseSsh(boolean alwaysUseSsh) {
    this.alwaysUseSsh = alwaysUseSsh;
    return this;
  }

  @Override
  public Job.Type getJobType() {
    return Job.Type.COMMAND;
  }

  @Override
  public void close() {
  }

  @Override
  public void execute(JobExecute command) throws ServiceException {
    // The constructor checks the job and action and submits itself to the thread pool, so a bad
    // request throws here while later failures come back only through notifyListener.
    new CommandProcess(command, false);
  }

  @Override
  public void stateChanged(final LifecycleEvent event) {
    Localise.logDebug(logger, "connection - %1$s", event.getState().toString());
    // Re-adds this class's settings on each client connect, so they are registered again after
    // every connection.
    if (event.getState() == LifecycleEvent.LifecycleState.CLIENT_CONNECTED) {
      initConfigs();
    }
  }

  /**
   * Example, with '/' as File.separator: the default program echo and MELRELIX_BIN_DIR set to
   * /opt/bin or /opt/bin/ both give /opt/bin/echo. A setting that already holds a separator, such
   * as /usr/bin/echo, or an unset or empty bin dir, leaves the command as set.
   */
  public String getEchoCommand() {
    String command = Configs.get(ECHO_COMMAND);
    String dir = Configs.get(BIN_DIR);
    if (!command.contains(File.separator) && !StringUtils.isNullOrEmpty(dir)) {
      if (dir.endsWith(File.separator)) {
        command = String.format("%s%s", dir, command);
      } else {
        command = String.format("%s%s%s", dir, File.separator, command);
      }
    }
    return command;
  }

  /**
   * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
   * quote, reopen), so the shell reads it as one literal word: it's becomes 'it'\''s'.
   */
  private static String shellQuote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Splits each colon-separated path, keeps the first occurrence of each directory in order and
   * rejoins with colons: ("/usr/bin:/bin", "/bin:/opt/bin") gives "/usr/bin:/bin:/opt/bin".
   */
  private String normalisePath(String... paths) {
    Set<String> dirs = new LinkedHashSet<String>();
    for (String path : paths) {
      dirs.addAll(Arrays.asList(path.split(":")));
    }
    return StringUtils.join(":", dirs);
  }

  /**
   * One start or kill of one job, built per execute call and used once, since the shell, pid-file
   * flag and status belong to that single run.
   */
  public class CommandProcess implements Runnable {

    private final CommandJob job;
    private final Job.Action action;
    /**
     * Set at the start of run and closed in its final block; while it is still null, getProperty
     * falls back to settings not keyed by operating system.
     */
    private Shell shell = null;
    /**
     * Created STOPPED in the constructor, so its start timestamp is taken then, reused by the
     * RUNNING notification and updated at the end of start.
     */
    private final Status status;
    private final boolean localHost;
    private final String userName;
    /**
     * Whether commands can run without sudo because the shell already runs as the job's user; not
     * final, since a direct ssh login as that user sets it in run.
     */
    private boolean targetUser;
    /**
     * A path on the job's host, written and read only through shell commands.
     */
    private final File pidFile;
    /**
     * Becomes true only once createPidFile succeeds, so run deletes the file only when this run
     * wrote it.
     */
    private boolean pidFileCreated = false;

    /**
     * When the second argument is true the process is not submitted to the thread pool, and the
     * caller must call run itself.
     */
    public CommandProcess(JobExecute command, boolean jUnit) throws ServiceException {
      Job.Type type = command.getJob().getType();
      if (type != Job.Type.COMMAND) {
        throw new ServiceException(Localise.format("Unsupported job type - %s", type));
      }
      job = (CommandJob) command.getJob();
      action = command.getAction();
      switch (action) {
        case START:
          try {
            // Only START checks the command; a failure is rethrown with the command text as its
            // description.
            job.getCommand().validate();
          } catch (IllegalArgumentException e) {
            throw new ServiceException(e.getMessage(), e).setDescription(job.getCommand().getCommand());
          }
          break;
        case KILL:
          break;
        default:
          throw new ServiceException(Localise.format("Unsupported action - %s", action));
      }

      try {
        // Host resolution happens before any thread starts, so an unknown host becomes a
        // ServiceException for the caller.
        localHost = !alwaysUseSsh && isLocalHost(job.getHostName());
      } catch (UnknownHostException e) {
        throw new ServiceException(Localise.format("Unknown host - %s", job.getHostName()));
      }
      status = new Status(job.getName(), State.STOPPED);
      userName = job.getUserName();
      targetUser = isTargetUser(userName);
      pidFile = getPidFile(job.getName());
      if (!jUnit) {
        ThreadUtils.submit(this);
      }
    }

    protected Shell getShell() {
      return shell;
    }

    protected Status getStatus() {
      return status;
    }

    @Override
    public void run() {
      try {
        try {
          // The extra variable is passed to the Shell only when debug logging is on; otherwise the
          // map stays empty.
          Map<String, String> debugEnvironment = new HashMap<String, String>();
          if (logger.isDebugEnabled()) {
            debugEnvironment.put("_bcJobName", job.getName().toString());
          }

          if (!localHost) {
            String hostName = job.getHostName();
            try {
              InetAddress address = InetAddress.getByName(hostName);
              // An unresolvable host gets the same not-reachable message as one that does not
              // answer; the CHECK_HOSTS_REACHABLE setting turns off only the reachability probe,
              // not the name lookup.
              if (Configs.<Boolean>get(CHECK_HOSTS_REACHABLE) && !NetUtils.isReachable(address)) {
                notifyListener(new Status(job.getName(), Result.ERROR).setMessage(
                    Localise.format("Could not connect to %s - not reachable", hostName)));
                return;
              }
            } catch (UnknownHostException e) {
              notifyListener(new Status(job.getName(), Result.ERROR).setMessage(
                  Localise.format("Could not connect to %s - not reachable", hostName)));
              return;
            }
          }

          if (localHost) {
            // Local runs use a Shell with no host or user; remote ones log in as the job user when
            // SSH_DIRECT is set, otherwise with no user given, and sudo to the job user later.
            shell = new Shell(null, null, debugEnvironment);
          } else if (Configs.<Boolean>get(SSH_DIRECT)) {
            shell = new Shell(job.getHostName(), userName, debugEnvironment);
            // Logging in as the job user means later commands need no sudo, so targetUser is
            // forced true whatever the agent's own user is.
            targetUser = true;
          } else {
            shell = new Shell(job.getHostName(), null, debugEnvironment);
          }

          if (!shell.isConnected()) {
            notifyListener(new Status(job.getName(), Result.ERROR).setMessage(
                Localise.format("Could not connect to %1$s - %2$s", job.getHostName(), shell.getErrorMessage())));
            return;
          }
        } catch (Exception e) {
          // Any failure while connecting becomes an error status built from the exception, and no
          // action is tried.
          notifyListener(new Status(job.getName(), e));
          return;
        }
        Localise.logTrace(logger, "%s: shell started", job.getName());

        try {
          switch (action) {
            case START:
              try {
                start();
              } finally {
                // not the pid file of the run that is already running
                if (shell != null && shell.isConnected() && pidFileCreated) {
                  deletePidFile();
                }
              }
              break;
            case KILL:
              kill();
              break;
            default:
              break;
          }
        } catch (Exception e) {
          notifyListener(new Status(job.getName(), e));
          return;
        }
      } finally {
        // Runs on every path, including the early returns after a failed connection or action, so
        // no shell is left open.
        if (shell != null) {
          shell.close();
        }
      }
    }

    /**
     * Refuses to start when getPid finds an earlier run still alive (a pid above 1). Otherwise it
     * writes the pid file, reports RUNNING, runs the wrapped command with its input and blocks
     * until it ends. Then it sends the final status with output, exit value and any message.
     */
    private void start() throws IOException, ServiceException {
      EchoUtil echo = new EchoUtil(job);
      Name name = job.getName();
      if (getPid() > 1) {
        notifyListener(new Status(name, State.RUNNING, Result.ERROR).setMessage(Localise.format("Already running")));
        return;
      }

      createPidFile();
      notifyListener(new Status(name, State.RUNNING).setStartTimestamp(status.getStartTimestamp()));
      // A null command means getAbsoluteCommand has already reported the error; RUNNING was
      // already sent, and run still deletes the pid file.
      String command = getAbsoluteCommand();
      if (command == null) {
        return;
      }

      if (!job.isEchoJob()) {
        // Example with the default format: /bin/ls -l becomes /bin/ls -l 2>&1 << '<< EOF >>'.
        // Stderr joins stdout, and the input lines sent below are read as a here-document whose
        // quoted delimiter stops the shell from expanding them.
        command = String.format(getProperty(COMMAND_JOB), command);
      } else {
        // Echo jobs run the echo program with the job's command text as its arguments, instead of
        // running the command itself.
        command = String.format(getProperty(COMMAND_JOB_ECHO), getEchoCommand(), command);
      }

      List<String> environment = new ArrayList<String>();
      for (Property property : job.getProperties(Property.Type.ENVIRONMENT)) {
        // Name and value are both quoted so spaces and quotes survive: FOO with value a b gives
        // 'FOO'='a b'.
        environment.add(String.format("%1$s=%2$s", shellQuote(property.getName()), shellQuote(property.getValue())));
      }

      URL output = job.getOutput();
      // Echo jobs always write to the default output; their own output URL goes to the echo
      // program as the first input line below.
      if (output == null || job.isEchoJob()) {
        output = job.getDefaultOutput();
      }

      if (targetUser) {
        // With the default format this gives env -i VARS COMMAND | tee -i 'OUTPUT'. The command
        // starts with only the job's environment properties, and its output is copied to the
        // output file while the shell also captures it.
        command = String.format(getProperty(COMMAND_SELF_TEE), StringUtils.join(" ", environment), command, shellQuote(output.getPath()));
      } else {
        String path = shell.PATH;
        Property property = job.getProperty("PATH");
        if (property != null && (property.getType() == Property.Type.DEFAULT || property.getType() == Property.Type.ENVIRONMENT)
            && !property.getValue().equals(path)) {
          path = normalisePath(path, property.getValue());
        }
        // When the agent is not the job's user, both the command and tee run through sudo -n as
        // that user, so the output file is written with that user's permissions; -n makes sudo
        // fail rather than prompt for a password.
        command = String.format(getProperty(COMMAND_SUDO_TEE), shellQuote(userName), StringUtils.join(" ", environment), command, shellQuote(output.getPath()));
      }
      List<String> input = job.getCommand().getInput();
      if (job.isEchoJob()) {
        URL jobOutput = job.getOutput();
        // For echo jobs the first input line is the job's own output path, when it has one.
        input.add(0, jobOutput != null ? jobOutput.getPath() : "" );
      }
      // The terminator must match the delimiter quoted in the command format, or the here-document
      // never ends; both default to << EOF >>.
      input.add(getProperty(COMMAND_JOB_EOF));
      int exitValue = shell.executeCommand(command, input, true);

      if (job.isEchoJob()) {
        // The echo outcome is drawn after the shell command returns, so its configured delay adds
        // to the run time; its result counts only when the exit value is 0.
        echo.run();
      }

      status.updateTimestamp();
      status.setOutput(shell.getOutput());
      if (exitValue != 0) {
        status.setExitValue(exitValue);
        if (status.hasOutput()) {
          status.setMessage(status.getOutput().getLastLine());
        }
        // In the shell's convention an exit value above 128 means death by a signal, e.g. 137
        // after kill -9, so it is reported as KILLED rather than as a plain failure.
        if (exitValue > 128) {
          // killed by signal
          status.setResult(Result.KILLED);
        }
      } else {
        // A zero exit that the echo run marked as failed becomes exit value 1 with the echo
        // message.
        if (!echo.wasSuccess) {
          status.setExitValue(1);
          status.setMessage(echo.message);
        }
      }

      notifyListener(status);
    }

    /**
     * Needs a live pid from the pid file, then lists every process through the shell to find the
     * job's process tree.
     */
    private void kill() throws IOException, ServiceException {
      Name name = job.getName();
      int pid = getPid();
      if (pid < 1) {
        notifyListener(new Status(name, Result.ERROR).setMessage(Localise.format("%s not running", name)));
        return;
      }

      ProcessList processes = new ProcessList(shell.getOS());
      shell.executeCommand(new Output.Builder(Integer.MAX_VALUE, Integer.MAX_VALUE), processes.getProcessListCommand(), null,
          false, 0);
      if (shell.getExitValue() != 0) {
        notifyListener(new Status(name, Result.ERROR).setMessage(
            Localise.format("Could not get process list - %s", shell.getErrorMessage())));
        return;
      } else {
        processes.addProcessList(shell.getOutput());
      }
      if (processes.isEmpty()) {
        notifyListener(new Status(name, Result.ERROR).setMessage(Localise.format("Could not get process list")));
        return;
      }

      // diff the command from the process command to see if pid is the shell
      String jobCommand = job.getCommand().getCommand();
      // The saved pid is that of the wrapping shell, so the job's process is sought among the
      // shell's nearest descendants owned by the job user, as the one whose command line ends with
      // the job's command text.
      int targetPid = -1;
      Set<Integer> descendents = getChildPids(processes, pid);
      for (int p : descendents) {
        if (processes.getProcess(p).getCommand().endsWith(jobCommand)) {
          targetPid = p;
          break;
        }
      }

      // also pids children can fork, so find and kill them
      Set<Integer> children = new HashSet<Integer>();
      // When the job's process is found, only its own children are killed first; otherwise every
      // descendant found is killed, since none of them can be told apart as the job.
      if (targetPid > 0) {
        children.addAll(processes.getProcess(targetPid).getChildPids());
      } else {
        children.addAll(descendents);
      }
      if (!children.isEmpty()) {
        // Example: children {205, 207} with the default format give kill -9 205 207, in HashSet
        // order.
        String command = String.format(getProperty(COMMAND_KILL), StringUtils.join(" ", children));
        if (targetUser) {
          command = String.format(getProperty(COMMAND_SELF), command);
        } else {
          command = String.format(getProperty(COMMAND_SUDO), shellQuote(userName), command);
        }
        shell.executeCommand(command, null, true, 0, 1);
        // A failure to kill the children is only logged, and the main process is still killed
        // below.
        if (!shell.wasSuccess()) {
          Localise.logWarn(logger, "Could not kill process %1$s children - (%2$d) %3$s", targetPid > 0 ? targetPid : pid,
              shell.getExitValue(), shell.getErrorMessage());
        }
      }

      // finally kill the main pid
      boolean self = targetUser;
      String command;
      if (targetPid > 0) {
        command = String.format(getProperty(COMMAND_KILL), targetPid);
      } else {
        command = String.format(getProperty(COMMAND_KILL), pid);
        // When no job process is found, the saved pid itself is killed, always without sudo.
        self = true;
      }
      if (self) {
        command = String.format(getProperty(COMMAND_SELF), command);
      } else {
        command = String.format(getProperty(COMMAND_SUDO), shellQuote(userName), command);
      }
      shell.executeCommand(command, null, true, 0, 1);
      // Only a failure of this final kill reaches the listener, as still RUNNING with an error;
      // success sends no status here.
      if (!shell.wasSuccess()) {
        String message = Localise.format("Could not kill process %1$s - (%2$d) %3$s", targetPid > 0 ? targetPid : pid,
            shell.getExitValue(), shell.getErrorMessage());
        logger.warn(message);
        notifyListener(new Status(name, State.RUNNING, Result.ERROR).setMessage(message));
      }
    }

    private String getProperty(final String name) {
      // Once a shell exists, settings are looked up for its operating system, so per-OS overrides
      // of the command formats apply; before that, as for the pid file path in the constructor,
      // the plain setting is used.
      return (shell != null) ? Configs.<String>get(name, shell.getOS()) : Configs.<String>get(name);
    }

    /**
     * Walks down from pid and stops at the first process owned by the job user on each branch: for
     * 100 (another user) -> 101 (another user) -> 102 (job user) -> 103, the result is {102},
     * without 103.
     */
    private Set<Integer> getChildPids(ProcessList processes, int pid) {
      Set<Integer> children = new HashSet<Integer>();
      ProcessList.Process process = processes.getProcess(pid);
      if (process != null) {
        for (int childPid : process.getChildPids()) {
          ProcessList.Process child = processes.getProcess(childPid);
          if (child.getUser().equals(userName)) {
            children.add(childPid);
          } else {
            children.addAll(getChildPids(processes, childPid));
          }
        }
      }
      return children;
    }

    private void createPidFile() throws IOException, ServiceException {
      // With the default format the pid file gets the ps line (pid, user and start time) for $$,
      // the shell that runs this command, which getPid later compares against a fresh ps of that
      // pid.
      String command = String.format(getProperty(COMMAND_PID_SAVE), shellQuote(pidFile.toString()));
      if (shell.executeCommand(command) != 0) {
        throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", command, shell.getErrorMessage()));
      }
      pidFileCreated = true;
    }

    private void deletePidFile() {
      try {
        String command = String.format(getProperty(COMMAND_RM), shellQuote(pidFile.toString()));
        if (shell.executeCommand(command) != 0) {
          // A missing file is only logged at debug level; any other failure is logged as a warning
          // and never reaches the caller.
          if (!shell.getErrorMessage().contains("No such file or directory")) {
            throw new ServiceException(shell.getErrorMessage());
          }
          Localise.logDebug(logger, "Could not delete %1$s - %2$s", pidFile.toString(), shell.getErrorMessage());
        }
      } catch (Exception e) {
        Localise.logWarn(logger, "Could not delete %1$s - %2$s", pidFile.toString(), e.getMessage());
      }
    }

    private File getPidFile(Name name) {
      // Example: a name path /group/job@host loses its leading slash and has each /, @ and :
      // replaced, so the default format gives /tmp/.melrelix.group_job_host.pid.
      return new File(String.format(getProperty(FILE_PID), name.getPath().substring(1).replaceAll("[/@:]", "_")));
    }

    /**
     * Returns -1 when there is no pid file, when the process is gone (deleting the stale file) or
     * when the pid now shows other details, as happens when it has been reused. An empty or
     * unparsable file is deleted and raised as a ServiceException.
     */
    private int getPid() throws IOException, ServiceException {
      if (shell.executeCommand(String.format(getProperty(COMMAND_CAT), shellQuote(pidFile.toString()))) != 0) {
        // pidFile not there
        return -1;
      }

      String str = shell.getOutput().getFirstLine();
      String processDetails = (str != null) ? str.trim() : null;
      if (StringUtils.isNullOrEmpty(processDetails)) {
        // file there but empty
        deletePidFile();
        throw new ServiceException(Localise.format("pid file %s is empty", pidFile));
      }

      int pid = -1;
      try {
        pid = Integer.parseInt(StringUtils.split(processDetails)[0]);
      } catch (NumberFormatException e) {
        // file there and not empty but not in valid format
        deletePidFile();
        throw new ServiceException(Localise.format("Invalid process id (%1$s) in %2$s", StringUtils.split(processDetails)[0],
            processDetails));
      }

      String command = String.format(getProperty(COMMAND_PROCESS), pid);
      // A non-zero ps exit with nothing on stderr means no such process; any stderr text means the
      // check itself failed, and it is thrown.
      if (shell.executeCommand(command) != 0) {
        // no such process: delete the pidFile, unless the command reported an error
        String error = shell.getErrorMessage();
        if (!StringUtils.isNullOrEmpty(error)) {
          throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", command, error));
        }
        deletePidFile();
        return -1;
      }

      // compare the current process details against the saved ones, should be equal
      return (processDetails.equals(shell.getOutput().getLastLine().trim())) ? pid : -1;
    }

    /**
     * Returns the command unchanged when its first word is an absolute path. Otherwise it resolves
     * that word with which on the job's PATH property, so ls -l becomes, e.g., /bin/ls -l,
     * rejoined with single spaces. It returns null after reporting an error when there is no
     * usable PATH or which finds nothing.
     */
    private String getAbsoluteCommand() throws IOException, ServiceException {
      Name name = job.getName();
      String command = job.getCommand().getCommand();

      List<String> args = new ArrayList<String>(ArrayUtils.asList(StringUtils.split(command)));
      // check cmd is absolute
      File file = new File(args.get(0));
      if (file.isAbsolute()) {
        return command;
      }

      Property property = job.getProperty("PATH");
      // Only DEFAULT or ENVIRONMENT properties count as a PATH; any other type is treated as
      // missing.
      if (property != null && (property.getType() == Property.Type.DEFAULT || property.getType() == Property.Type.ENVIRONMENT)) {
        String path = property.getValue();
        // The default env -i format gives which only this PATH, so the environment of the shell
        // running it does not affect the result.
        String cmd = String.format(getProperty(COMMAND_WHICH), path, file);
        if (shell.executeCommand(cmd) == 0) {
          args.set(0, shell.getOutput().getFirstLine());
        } else {
          String error = shell.getErrorMessage();
          if (!StringUtils.isNullOrEmpty(error)) {
            throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", cmd, error));
          }
          notifyListener(new Status(name, Result.ERROR).setMessage(
              Localise.format("Could not find %1$s on PATH %2$s", file, path)));
          return null;
        }
      } else {
        notifyListener(new Status(name, Result.ERROR).setMessage(Localise.format("Job does not have a PATH environment property")));
        return null;
      }
      return StringUtils.join(" ", args);
    }
  }

  public static boolean isLocalHost(String hostName) throws UnknownHostException {
    // Echo hosts count as local, so echo jobs need no ssh unless alwaysUseSsh is set.
    return NetUtils.isEchoHost(hostName) || NetUtils.isLocalHost(hostName);
  }

  public static boolean isTargetUser(String userName) {
    // True when the agent runs as the job's user, in which case commands run without sudo.
    return Program.getUserName().equals(userName);
  }
}
