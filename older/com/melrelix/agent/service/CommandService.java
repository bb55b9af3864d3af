/*
 * Runs command jobs for the agent: execute() wraps each JobExecute in a CommandProcess, whose
 * constructor checks the job type and action and then submits it to ThreadUtils. Its run() opens a
 * Shell on the local machine or over ssh, after an optional reachability check for remote hosts.
 * START writes a pid file holding the shell's own pid and runs the job command built from heredoc
 * and tee templates. KILL reads that pid file, lists processes and kills the job's process tree.
 * Each outcome goes out through notifyListener as a Status; the templates are configs registered
 * statically and again on each Hazelcast client connect.
 */
package com.melrelix.agent.service;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class CommandService extends AgentService implements LifecycleListener {
    static Logger logger = LogUtils.getLogger(CommandService.class);
    
    public static final String SERVICE_NAME = "Command";
    
    /**
     * Template for the pid file path; %1$s receives the job name as rewritten by getPidFile.
     */
    @StringConfig.Annotation(defaultValue = "/tmp/.melrelix.%1$s.pid")
    public static final String FILE_PID = "melrelix.agent.job.pid.file";
    /**
     * Only consulted in run() for hosts that are not treated as local.
     */
    @BooleanConfig.Annotation(defaultValue = true,
        description = "Check that command jobs hosts are reachable, before trying to start a job " +
                "on them.")
    public static final String CHECK_HOSTS_REACHABLE = "melrelix.agent.check.hosts.reachable";
    /**
     * When true, run() also sets targetUser, so the SELF templates are used instead of the SUDO
     * ones.
     */
    @BooleanConfig.Annotation(defaultValue = false,
        description = "ssh directly to the command job user, rather than ssh'ing as bc-daemon and " +
                "then sudo'ing to the command job user.")
    public static final String SSH_DIRECT = "melrelix.agent.ssh.direct";
    
    @StringConfig.Annotation(defaultValue = "cat %s")
    public static final String COMMAND_CAT = "melrelix.agent.command.cat";
    /**
     * %s is the job command; stdout and stderr are merged and stdin is a quoted heredoc, so the
     * input lines start() sends are passed literally up to the COMMAND_JOB_EOF line.
     */
    @StringConfig.Annotation(defaultValue = "%s 2>&1 << '<< EOF >>'")
    public static final String COMMAND_JOB = "melrelix.agent.command.job";
    /**
     * %1$s is the melrelix.echo.command config value and %2$s the job command; only used for echo
     * hosts.
     */
    @StringConfig.Annotation(defaultValue = "%1$s %2$s 2>&1 << '<< EOF >>'")
    public static final String COMMAND_JOB_ECHO = "melrelix.agent.command.job.echo";
    /**
     * Must equal the heredoc delimiter in COMMAND_JOB and COMMAND_JOB_ECHO, because start() sends
     * it as the last input line to end the job's stdin.
     */
    @StringConfig.Annotation(defaultValue = "<< EOF >>")
    public static final String COMMAND_JOB_EOF = "melrelix.agent.command.job.eof";
    @StringConfig.Annotation(defaultValue = "kill -9 %s")
    public static final String COMMAND_KILL = "melrelix.agent.command.kill";
    /**
     * $$ is the shell's own pid, so the file records pid, user and start time of the shell that
     * goes on to run the job; getPid later compares this line with a fresh COMMAND_PROCESS line,
     * so a reused pid with another user or start time does not count as a live run.
     */
    @StringConfig.Annotation(defaultValue = "ps -p $$ -o pid= -o user= -o lstart= > %s")
    public static final String COMMAND_PID_SAVE = "melrelix.agent.command.pid.save";
    @StringConfig.Annotation(defaultValue = "ps -p %s -o pid= -o user= -o lstart=")
    public static final String COMMAND_PROCESS = "melrelix.agent.command.process";
    @StringConfig.Annotation(defaultValue = "rm %s")
    public static final String COMMAND_RM = "melrelix.agent.command.rm";
    /**
     * Identity wrapper used when the agent already runs as the job user.
     */
    @StringConfig.Annotation(defaultValue = "%1$s")
    public static final String COMMAND_SELF = "melrelix.agent.command.self";
    /**
     * Arguments are environment assignments, command and output path.
     */
    @StringConfig.Annotation(defaultValue = "env %1$s %2$s | tee -i %3$s")
    public static final String COMMAND_SELF_TEE = "melrelix.agent.command.self.tee";
    /**
     * %1$s is the quoted job user; -n makes sudo fail instead of prompting for a password.
     */
    @StringConfig.Annotation(defaultValue = "sudo -n -u %1$s %2$s")
    public static final String COMMAND_SUDO = "melrelix.agent.command.sudo";
    /**
     * tee also runs under sudo as the job user, so the output file is written with that user's
     * rights, while %2$s carries the environment assignments placed before the command.
     */
    @StringConfig.Annotation(defaultValue = "sudo -n -u %1$s %2$s %3$s | sudo -n -u %1$s tee -i %4$s")
    public static final String COMMAND_SUDO_TEE = "melrelix.agent.command.sudo.tee";
    
    /**
     * Registers the annotated configs above; called from the static initializer and again from
     * stateChanged.
     */
    private static void initConfigs() {
        Configs.addConfigs(CommandService.class);
    }
    
    static {
        initConfigs();
    }
    
    /**
     * When true, even local host names are reached through a remote Shell; each CommandProcess
     * reads it in its constructor, so only processes built after the call are affected.
     */
    private boolean alwaysUseSsh = false;
    
    public CommandService() {
        this(null);
    }
    
    /**
     * hazelcast may be null, in which case no lifecycle listener is added and configs are not
     * re-registered on reconnect.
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
     * Returns this so the call can be chained after construction.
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
    
    /**
     * Constructing the CommandProcess both validates and submits it, so this returns at once; only
     * validation errors are thrown here, and later failures reach the listener as a Status.
     */
    @Override
    public void execute(JobExecute command) throws ServiceException {
        new CommandProcess(command, false);
    }
    
    /**
     * On CLIENT_CONNECTED the configs are registered again through initConfigs.
     */
    @Override
    public void stateChanged(LifecycleEvent event) {
        Localise.logDebug(logger, "connection - %1$s", event.getState().toString());
        if (event.getState() == LifecycleEvent.LifecycleState.CLIENT_CONNECTED) {
            initConfigs();
        }
    }
    
    /**
     * Handles one START or KILL for one command job on one host, from validation in the
     * constructor to the shell work in run().
     */
    public class CommandProcess implements Runnable {
        private final CommandJob job;
        private final Job.Action action;
        
        /**
         * Set in run() and closed in run()'s outer finally; null until then, which also changes
         * how getProperty resolves configs.
         */
        private Shell shell = null;
        private final Status status;
        private final boolean localHost;
        private final String userName;
        /**
         * True when the agent's user equals the job user, or when run() connects with SSH_DIRECT;
         * picks the SELF over the SUDO templates in start() and kill().
         */
        private boolean targetUser;
        private final File pidFile;
        /**
         * Set only after createPidFile succeeds; run() deletes the pid file only when this is
         * true, so a START refused as "Already running" leaves the other run's file alone.
         */
        private boolean pidFileCreated = false;
        
        /**
         * When jUnit is true the process is not submitted, so run() must be invoked by the caller.
         */
        public CommandProcess(JobExecute command, boolean jUnit) throws ServiceException {
            Job.Type type = command.getJob().getType();
            if (type != Job.Type.COMMAND) {
                throw new ServiceException(Localise.format("unsupported job type - %s", type));
            }
            this.job = (CommandJob)command.getJob();
            this.action = command.getAction();
            
            // START validates the command up front so a bad command fails in execute(); KILL needs
            // no checks; any other action is rejected.
            switch (this.action) {
                case START:
                    try {
                        this.job.getCommand().validate();
                    } catch (IllegalArgumentException e) {
                        throw new ServiceException(e);
                    }
                    break;
                case KILL:
                    break;
                default:
                    throw new ServiceException(Localise.format("unsupported action - %s", this.action));
            }
            
            try {
                // With alwaysUseSsh the && short-circuits, so no host lookup is done and an
                // unknown host name cannot fail here.
                this.localHost = ! alwaysUseSsh && isLocalHost(job.getHostName());
            } catch (UnknownHostException e) {
                throw new ServiceException(Localise.format("Unknown host - %s", job.getHostName()));
            }
            
            this.status = new Status(job.getName(), Status.State.STOPPED);
            this.userName = job.getUserName();
            
            this.targetUser = CommandService.isTargetUser(this.userName);
            // Derived only from the job name, so a later KILL for the same job finds the file a
            // START wrote.
            this.pidFile = getPidFile(job.getName());
            
            if (! jUnit) {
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
           // The outer try exists only so the shell is closed on every path, including the early
           // returns below.
           try {
               try {
                    // Filled only when debug logging is on, giving the remote environment the job
                    // name.
                    Map<String, String> debugEnvironment = new HashMap<>();
                    if (logger.isDebugEnabled()) {
                       debugEnvironment.put("_bcJobName", job.getName().toString());
                    }
                    // Local jobs skip this check; an unresolvable remote name is reported the same
                    // way as an unreachable one.
                    if (! localHost) {
                       String hostName = job.getHostName();
                       try {
                           InetAddress address = InetAddress.getByName(hostName);
                           if (Configs.<Boolean>get(CHECK_HOSTS_REACHABLE) != true || NetUtils.isReachable(address)) {
                               // Check disabled or host reachable - carry on.
                           } else {
                               notifyListener(
                                   new Status(job.getName(), Status.Result.ERROR)
                                      .setMessage(Localise.format("Could not connect to %s - not reachable", hostName))
                               );
                               return;
                           }
                       } catch (UnknownHostException e) {
                          notifyListener(
                             new Status(job.getName(), Status.Result.ERROR)
                                .setMessage(Localise.format("Could not connect to %s - not reachable", hostName))
                          );
                          return;
                       }
                    }
                    // Three connection modes: local shell, ssh straight to the job user, or ssh as
                    // the agent user followed by sudo in the templates.
                    if(localHost) {
                       shell = new Shell(null, null, debugEnvironment);
                    } else if (Configs.<Boolean>get(SSH_DIRECT)) {
                       shell = new Shell(job.getHostName(), job.getUserName(), debugEnvironment);
                       targetUser = true;
                    } else {
                       shell = new Shell(job.getHostName(), null, debugEnvironment);
                    }
                    if (! shell.isConnected()) {
                       notifyListener(new Status(job.getName(), Status.Result.ERROR)
                          .setMessage(Localise.format("Could not connect to %1$s - %2$s", job.getHostName(), shell.getErrorMessage())));
                       return;
                    }
                } catch (Exception e) {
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
                                // The pid file is removed after every START attempt that wrote it, so
                                // not that of a run already running, but only when the shell is still
                                // connected.
                                if (shell != null && shell.isConnected() && pidFileCreated) {
                                    deletePidFile();
                                }
                            }
                            break;
                        case KILL:
                            kill();
                            break;
                    }
                } catch (Exception e) {
                    notifyListener(new Status(job.getName(), e));
                }
            } finally {
                if (shell != null) shell.close();
            }
        }
        
        /**
         * Order matters: check for a live run, write the pid file, report RUNNING, then run the
         * command and report its result.
         */
        private void start() throws IOException, ServiceException {
            Name name = job.getName();
            
            // getPid returns the saved pid only when that process still runs with the same user
            // and start time, otherwise -1.
            if (getPid() > 1) {
                notifyListener(new Status(name, Status.Result.ERROR)
                   .setMessage(Localise.format("Already running")));
                return;
            }
            
            // Throws if the pid file cannot be written, which run() turns into an error Status
            // before RUNNING is sent.
            createPidFile();
            
            notifyListener(new Status(name, Status.State.RUNNING));
            
            // Each name and value is single-quoted, e.g. name X and value a'b give 'X'='a'\''b'.
            List<String> environment = new ArrayList<>();
            for (Property property : job.getProperties(Property.Type.ENVIRONMENT)) {
                environment.add(String.format("%s=%s", shellQuote(String.valueOf(property.getName())), shellQuote(String.valueOf(property.getValue()))));
            }
            String command;
            boolean echoCommand = NetUtils.isEchoHost(job.getHostName());
            
            command = job.getCommand().getCommand();
            if (! echoCommand) {
               command = String.format(getProperty(COMMAND_JOB), command);
            } else {
               command = String.format(getProperty(COMMAND_JOB_ECHO), getProperty("melrelix.echo.command"), command);
            }
            URL output = job.getOutput();
            // Echo hosts always write to the default output, and the configured output path is
            // instead sent as input.
            if (output == null || echoCommand) output = job.getDefaultOutput();
            // Example with user bob, environment 'X'='1' and command run.sh: "sudo -n -u 'bob'
            // 'X'='1' run.sh 2>&1 << '<< EOF >>' | sudo -n -u 'bob' tee -i '/out/path'".
            if (targetUser) command = String.format(getProperty(COMMAND_SELF_TEE), StringUtils.join(" ", environment), command, shellQuote(output.getPath()));
            else            command = String.format(getProperty(COMMAND_SUDO_TEE), shellQuote(job.getUserName()), StringUtils.join(" ", environment), command, shellQuote(output.getPath()));
            List<String> input = job.getCommand().getInput();
            // On echo hosts the first input line is the job's own output path, or an empty line
            // when it has none.
            if (echoCommand) {
               URL jobOutput = job.getOutput();
               input.add(0, jobOutput != null ? jobOutput.getPath() : "");
            }
            input.add(getProperty(COMMAND_JOB_EOF));
            int exitValue = shell.executeCommand(command, input, true);
            
            this.status.updateTimestamp();
            this.status.setOutput(shell.getOutput());
            // Exit values above 128 are the shell's 128 plus a signal number, so 137 after kill -9
            // marks the run KILLED; the last output line becomes the message.
            if (exitValue != 0) {
                this.status.setExitValue(exitValue);
                if (this.status.hasOutput()) this.status.setMessage(this.status.getOutput().getLastLine());
                if (exitValue > 128) this.status.setResult(Status.Result.KILLED);
            }
            notifyListener(status);
        }
        
        /**
         * The pid file holds the pid of the shell that started the job, so this finds the job's
         * process below it, kills that process's children and then the process itself.
         */
        private void kill() throws IOException, ServiceException {
            Name name = job.getName();
            
            int pid = getPid();
            
            // Covers a missing file, a dead process and a reused pid, since getPid returns -1 for
            // each.
            if (pid < 1) {
                notifyListener(new Status(name, Status.Result.ERROR)
                   .setMessage(Localise.format("%s not running", name)));
                return;
            }
            
            ProcessList processes = new ProcessList(shell.getOS());
            // The large limits keep the whole process listing in the output.
            shell.executeCommand(new Output.Builder(Integer.MAX_VALUE, Integer.MAX_VALUE), processes.getProcessListCommand(), null, false, 0);
            if (shell.getExitValue() != 0) {
                notifyListener(new Status(name, Status.Result.ERROR)
                   .setMessage(Localise.format("Could not get process list - %s", shell.getErrorMessage())));
                return;
            } else {
                processes.addProcessList(shell.getOutput());
                if (processes.isEmpty()) {
                    notifyListener(new Status(name, Status.Result.ERROR)
                       .setMessage(Localise.format("Could not get process list")));
                    return;
                }
            }

            String jobCommand = job.getCommand().getCommand();
            int targetPid = -1;
            // Find the descendant process that runs the job's command.
            for (int p : getChildPids(processes, pid)) {
                if (processes.getProcess(p).getCommand().endsWith(jobCommand)) {
                    targetPid = p;
                    break;
                }
            }
            
            // When no descendant's command ends with the job command, returns without sending any
            // Status.
            if (targetPid < 1) return;
            
            Set<Integer> children = processes.getProcess(targetPid).getChildPids();
            
            // Kill the target's children first, then the target itself.
            if (! children.isEmpty()) {
                // Example: children 412 and 415 give "kill -9 412 415" in the set's iteration
                // order, then wrapped for the job user.
                String command = String.format(getProperty(COMMAND_KILL), StringUtils.join(" ", children));
                if (targetUser) command = String.format(getProperty(COMMAND_SELF), command);
                else            command = String.format(getProperty(COMMAND_SUDO), shellQuote(job.getUserName()), command);
                shell.executeCommand(command, null, true, 0, 1);
                // A failure here is only logged; the target itself is still killed below.
                if (! shell.wasSuccess()) {
                    Localise.logWarn(logger, "Could not kill process %1$s children - (%2$d) %3$s",
                            targetPid, shell.getExitValue(), shell.getErrorMessage());
                }
            }
            
            {
                // Only a failure to kill the target is reported, as RUNNING with an ERROR result.
                String command = String.format(getProperty(COMMAND_KILL), targetPid);
                if (targetUser) command = String.format(getProperty(COMMAND_SELF), command);
                if (! targetUser) command = String.format(getProperty(COMMAND_SUDO), shellQuote(job.getUserName()), command);
                shell.executeCommand(command, null, true, 0, 1);
                if (! shell.wasSuccess()) {
                    String message = Localise.format("Could not kill process %1$s - (%2$d) %3$s",
                            targetPid, shell.getExitValue(), shell.getErrorMessage());
                    logger.warn(message);
                    notifyListener(new Status(name, Status.State.RUNNING, Status.Result.ERROR)
                       .setMessage(message));
                }
            }
        }
        
        /**
         * Once a shell exists the value is looked up for its OS; before that, e.g. getPidFile from
         * the constructor, the plain value is used.
         */
        private String getProperty(String name) {
           return shell != null ? Configs.get(name, shell.getOS()) : Configs.get(name);
        }
        
        /**
         * Walks down from pid through processes owned by other users, e.g. sudo as root, and
         * returns on each branch the nearest descendants owned by the job user. Example: 100 has
         * child 101 owned by root, 101 has child 102 owned by bob, so for user bob the result is
         * {102}.
         */
        private Set<Integer> getChildPids(ProcessList processes, int pid) {
            Set<Integer> children = new HashSet<>();
            
            ProcessList.Process process = processes.getProcess(pid);
            if (process != null) {
                for (int childPid : process.getChildPids()) {
                    ProcessList.Process child = processes.getProcess(childPid);
                    if (child.getUser().equals(this.userName)) {
                        // Stop descending at processes owned by the job user.
                        children.add(childPid);
                    } else {
                        children.addAll(getChildPids(processes, childPid));
                    }
                }
            }
            
            return children;
        }
        
        /**
         * Throws ServiceException with the command and shell error on a non-zero exit, leaving
         * pidFileCreated false.
         */
        private void createPidFile() throws IOException, ServiceException {
            String command = String.format(getProperty(COMMAND_PID_SAVE), shellQuote(pidFile.toString()));
            if (shell.executeCommand(command) != 0) {
                throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", command, shell.getErrorMessage()));
            }
            pidFileCreated = true;
        }
        
        /**
         * Never throws: a "No such file or directory" error is logged at debug, any other failure
         * ends in the warning below.
         */
        private void deletePidFile() {
            try {
                String command = String.format(getProperty(COMMAND_RM), shellQuote(pidFile.toString()));
                if (shell.executeCommand(command) != 0) {
                    if (! shell.getErrorMessage().contains("No such file or directory")) {
                        throw new ServiceException(shell.getErrorMessage());
                    } else {
                        Localise.logDebug(logger, "Could not delete %1$s - %2$s",
                                pidFile.toString(), shell.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Localise.logWarn(logger, "Could not delete %1$s - %2$s",
                        pidFile.toString(), e.getMessage());
            }
        }
        
        /**
         * Called from the constructor, when no shell exists yet, so FILE_PID is resolved without
         * an OS.
         */
        private File getPidFile(Name name) {
            // Drops the first character of the name path and maps '/', '@' and ':' to '_'. For
            // example "/team/job@host" becomes "team_job_host", giving
            // "/tmp/.melrelix.team_job_host.pid" with the default FILE_PID.
            String jobName = name.getPath().substring(1).replaceAll("[/@:]", "_");
            
            return new File(String.format(getProperty(FILE_PID), jobName));
        }
        
        /**
         * Returns -1 when the pid file cannot be read or names a process that is gone or replaced;
         * an empty or unparsable file is deleted and reported as a ServiceException.
         */
        private int getPid() throws IOException, ServiceException {
            if (shell.executeCommand(String.format(getProperty(COMMAND_CAT), shellQuote(pidFile.toString()))) != 0) {
                return -1;
            }

            String s = shell.getOutput().getFirstLine();
            String processDetails = s != null ? s.trim() : null;
            
            if (StringUtils.isNullOrEmpty(processDetails)) {
                deletePidFile();
                throw new ServiceException(Localise.format("pid file %s is empty", pidFile));
            }
            
            int pid = -1;
            try {
                // The pid is the first whitespace-separated field, e.g. "4321 bob Mon ..." gives
                // 4321.
                pid = Integer.parseInt(StringUtils.split(processDetails)[0]);
            } catch (NumberFormatException e) {
                deletePidFile();
                throw new ServiceException(Localise.format("Invalid process id (%1$s) in %2$s", pid, processDetails));
            }
            
            String command = String.format(getProperty(COMMAND_PROCESS), pid);
            // A failed ps with an empty error means the pid no longer exists, so the stale file is
            // deleted; a failed ps with error text is raised instead.
            if (shell.executeCommand(command) != 0) {
               String error = shell.getErrorMessage();
               if (! StringUtils.isNullOrEmpty(error)) {
                   throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", command, shell.getErrorMessage()));
               } else {
                   deletePidFile();
                   return -1;
               }
            }
            
            // Equal lines mean the same process as when the file was written; a different user or
            // start time means the pid was reused, giving -1.
            return processDetails.equals(shell.getOutput().getLastLine().trim()) ? pid : -1;
        }
    }
    
    /**
     * Echo hosts count as local, so they get a local shell unless alwaysUseSsh is set.
     */
    public static boolean isLocalHost(String hostName) throws UnknownHostException {
        return NetUtils.isEchoHost(hostName) || NetUtils.isLocalHost(hostName);
    }
    
    /**
     * Compares the agent's own user name with the job's user name.
     */
    public static boolean isTargetUser(String userName) {
        return Program.getUserName().equals(userName);
    }
    
    /**
     * Wraps s in single quotes and turns each ' into '\'', e.g. it's gives 'it'\''s'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
