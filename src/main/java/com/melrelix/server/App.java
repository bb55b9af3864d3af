/*
 * Starts a server process. The constructor parses the command line, lets options override config,
 * checks the data directory and calls init. init brings up config, signal and shutdown handlers,
 * the Hazelcast connection, persistence, the user service, the connection, queue and calendar
 * managers, internal jobs and the command manager, in that order. run then starts the job
 * scheduler and stays in the command manager until it returns. close waits for pending persistence
 * updates, then closes the connection. Signals set the exit code and trigger close, and main
 * passes the code returned by run to Program.exit.
 */
package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Metrics;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadStats;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.CalendarUpdateJob;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.ServerConnection;
import com.melrelix.service.ad.ADUserService;
import com.melrelix.service.aws.AWSClient;
import com.melrelix.service.aws.AWSStatusService;
import com.melrelix.service.aws.AWSUserService;
import com.melrelix.service.jdbc.JDBCStatusService;
import com.melrelix.service.unix.UnixUserService;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.instance.EndpointQualifier;

import java.io.File;
import java.util.Date;
import java.util.List;

import jnr.constants.platform.Signal;

import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.Option;

public class App implements Program.SignalHandler {
    final static Logger logger = LogUtils.getLogger(App.class);

    /**
     * Config key for the startup option that lets the server start even when the data directory is
     * in use; the -f flag does the same.
     */
    @BooleanConfig.Annotation(startup = true, description = "Start even if the data directory is in use.")
    public static final String FORCE_START = "MELRELIX_FORCE_START";
    @BooleanConfig.Annotation(startup = true)
    public static final String EARLY_ACCESS = "MELRELIX_EARLY_ACCESS";
    @BooleanConfig.Annotation(hidden = true, description = "Stop after start-up, before the scheduler starts.")
    public static final String BENCHMARK_START = "melrelix.benchmark.start";

    static {
        // Registers this class's annotated config keys when the class loads, so the constructor
        // can read them with Configs.get.
        Configs.addConfigs(App.class);
    }

    @Option(name = "--cluster", aliases = {"-c"},
            usage = "Name of cluster to start/join. Default = melrelix.")
    private String argCluster = null;
    @Option(name = "--data", aliases = {"-d"}, metaVar = "<path>",
            usage = "Location of data directory.")
    private File dirData = null;
    @Option(name = "--force", aliases = {"-f"}, usage = "Force server to start.")
    private boolean argForce;
    @Option(name = "--help", aliases = {"-?"}, usage = "Print this message.")
    private boolean argHelp;
    @Option(name = "--version", aliases = {"-v"}, usage = "Print program version")
    private boolean argVersion;
    @Argument(metaVar = "[<server>][:<port>] ...",
            usage = "Servers name and/or port number")
    private List<InetSocketAddress> servers;

    /**
     * Stays 1 unless signal sets it, so if run returns without any signal having arrived, main
     * treats the exit as an error.
     */
    private int exitCode = 1;
    private Signal stopSignal;
    /**
     * True when the local member comes first in the cluster's member list; this decides the
     * licence limit and the wording of the start-up message.
     */
    private boolean firstMember = false;
    private ServerConnection connection = null;
    private CommandManager commandManager = null;
    private PersistManager persistManager = null;

    public static void main(String[] args) {
        Localise.addBundle("bc-server");
        NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
        NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);
        try {
            int exitCode = new App(args).run();

            // The "stopped" line is printed only for a zero code; any other code is passed to
            // Program.exit as an error.
            boolean error = exitCode != 0;
            if (!error) {
                LogUtils.consolePrint(logger, Program.getName() + " stopped " + new Date());
            }
            Program.exit(exitCode, error, false);
        } catch (Exception e) {
            Localise.logFatal(logger, e, "Unexpected exception");
            Localise.logFatal(logger, "  OS: %1$s %2$s %3$s", Program.getOsName(), Program
                    .getOsArch(), Program.getOsVersion());
            Localise.logFatal(logger, "Java: %1$s %2$s", Program.getJavaVersion(), Program
                    .getJavaVendor());
            Program.exit(1);
        }
    }

    /**
     * Any argument error, or any problem with the data directory, ends the process through
     * System.exit before init runs.
     */
    public App(String[] args) {
        Program program = new Program(this);
        try {
            program.parseArgs(args);
        } catch (CmdLineException e) {
            System.err.println(Program.getName() + ": " + e.getMessage());
            program.printUsage(System.err);
            System.exit(1);
        }
        // A -f on the command line wins; the config value is read only when the flag is absent.
        if (!argForce) {
            // command line option overrides config
            argForce = (boolean) Configs.get(FORCE_START);
        }
        // Check for mutually exclusive options
        if (argVersion) {
            // Only print version and exit
            Program.printVersion();
            System.exit(0);
        } else if (argHelp) {
            // Only print default help message and exit
            program.printUsage(System.out, true);
            System.exit(0);
        } else if (Program.isRootUser()) {
            // Only a non root user may run MelreLix
            System.err.println(Localise.format("%1$s: run as a non-root user", Program.getName()));
            System.exit(1);
        }

        // A -d option is written back into config, so other components that read DATA_DIR see the
        // same path; without -d, config must supply a non-empty path.
        if (dirData != null) {
            Configs.set(Configs.DATA_DIR, dirData.toString());
        } else {
            String s = (String) Configs.get(Configs.DATA_DIR);
            if (!StringUtils.isNullOrEmpty(s)) {
                dirData = new File(s);
            } else {
                System.err.println(Localise.format("%1$s: data directory undefined", Program
                        .getName()));
                System.exit(1);
            }
        }
        // Checks are made in order: the directory exists, then it is a directory, then it is
        // writable. Each failure exits with code 1.
        if (!dirData.exists()) {
            System.err.println(Localise.format("%1$s: data directory %2$s does not exist", Program
                    .getName(), dirData.toString()));
            System.exit(1);
        } else if (!dirData.isDirectory()) {
            System.err.println(Localise.format("%1$s: data directory %2$s is not a directory",
                    Program.getName(), dirData.toString()));
            System.exit(1);
        } else if (!dirData.canWrite()) {
            System.err.println(Localise.format("%1$s: data directory %2$s is not writable", Program
                    .getName(), dirData.toString()));
            System.exit(1);
        }
        // An empty --cluster value leaves the configured cluster name unchanged.
        if (!StringUtils.isNullOrEmpty(argCluster)) {
            Configs.set(Configs.CLUSTER_NAME, argCluster);
        }
        init();
    }
    
    /**
     * close only closes a connection that is still open, so calling it again here after a normal
     * shutdown does not close anything twice.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * The shutting-down flag is set before close, so close does not log the external-event warning
     * for this exit.
     */
    private void exit(int code) {
        Program.setShuttingDown(true);
        close();
        Program.exit(code);
    }

    /**
     * In benchmark mode, start-up ends here with 0; the scheduler and the command manager never
     * run.
     */
    public int run() {
        if ((boolean) Configs.get(BENCHMARK_START)) {
            // Benchmark mode: return before starting the scheduler
            return 0;
        }
        JobManager.getInstance(connection.getHazelcast()).startScheduler();
        LogUtils.consolePrint(logger, Program.getName() + " started " + new Date());
        // Control stays here until the command manager's run returns; close then closes the
        // connection, and exitCode reports whether a stop signal ended the run.
        commandManager.run();
        
        close();
        return exitCode;
    }

    /**
     * Synchronized because run, exit, signal, finalize and the shutdown-hook thread can all call
     * it. close logs a warning when setShuttingDown(true) returns false; exit and a stop signal
     * set the flag first.
     */
    private synchronized void close() {
        if (!Program.setShuttingDown(true)) {
            Localise.logWarn(logger, "Shutting down due to an external event");
        }
        if (connection != null && !connection.isClosing()) {
            // The changes this member accepted are committed before it leaves the cluster.
            while (persistManager != null && persistManager.getPendingUpdates() > 0) {
                try {
                    // The wait polls every 100 ms with no time limit; an interrupt ends it early,
                    // and the connection is then closed with updates still pending.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            connection.close();
            connection = null;
        }
    }

    /**
     * Order matters here. Config comes before the Hazelcast connection. Persistence comes before
     * the user service reload, and before internal jobs, which save through PersistManager. The
     * connection manager is started before the managers that follow. The time taken across all
     * these steps goes into the start-up message.
     */
    private void init() {
        long initStart = System.currentTimeMillis();

        LogUtils.consolePrint(logger, Program.getName() + " " + Program.getVersion());
        LogUtils.consolePrint(logger, Program.getCopyright());
        LogUtils.consolePrint(logger, "Process ID: " + Program.posix.getpid());
        LogUtils.consolePrint(logger, "Java: " + Program.getJavaVersion() + " "
                + Program.getJavaVendor());
        LogUtils.consolePrintConfigURL(logger);

        Localise.logDebug(logger, "Initing MelreLix config");
        initConfig();
        initShutdownHandlers();
        Localise.logDebug(logger, "Initing Hazelcast");
        HazelcastInstance hazelcast = initHazelcast();
        Localise.logDebug(logger, "Initing persistence");
        initPersistence();
        try {
            UserManager.getInstance(hazelcast).reloadService();
        } catch (ServiceException e) {
            Localise.logError(logger, e, "Unexpected error initing user service - %s", e
                    .getMessage());
        }
        Localise.logDebug(logger, "Starting connection manager");
        initConnectionManager();
        Localise.logDebug(logger, "Initing queue manager");
        QueueManager.getInstance(hazelcast);
        Localise.logDebug(logger, "Initing calendar manager");
        CalendarManager.getInstance(hazelcast);
        Localise.logDebug(logger, "Initing internal jobs");
        initInternalJobs();
        Localise.logDebug(logger, "Initing command manager");
        initCommandManager();
        // Only the first member is promoted in initHazelcast. A later member stays a lite member
        // until here, after persistence and jobs are set up, and only within the licence's server
        // count.
        if (hazelcast.getCluster().getLocalMember().isLiteMember()) {
            promoteHazelcast(hazelcast);
        }
        Localise.logDebug(logger, "Initing complete");
        if (logger.isDebugEnabled()) {
            Localise.logDebug(logger, "Thread details:");

            for (String s : new ThreadStats().getDetails()) {
                Localise.logDebug(logger, "  %s", s);
            }
        }
        long initEnd = System.currentTimeMillis();
        int jobCount = DataManager.getInstance(hazelcast).getJobs().size();
        // The timing line goes to the metrics logger when that logger has info enabled, and
        // otherwise to the console.
        if (Metrics.logger.isInfoEnabled()) {
            Metrics.logger.info(getInitTime(initStart, initEnd, jobCount));
        } else {
            LogUtils.consolePrint(logger, getInitTime(initStart, initEnd, jobCount));
        }
    }

    /**
     * Picks one of six messages: started or force-started for the first member, joined for others,
     * with "job" used only when jobCount is exactly 1. For example, a first member started without
     * force and with 0 jobs gets "Started cluster ... with 0 jobs in ...".
     */
    private String getInitTime(long startTime, long endTime, int jobCount) {
        if(firstMember) {
            if (jobCount != 1) {
                if (argForce) {
                    return Localise.format("Force started cluster %1$s with %2$d jobs in %3$s",
                        connection.getClusterName(), jobCount, TimeUtils.formatDuration(endTime
                                - startTime, true));
                } else {
                    return Localise.format("Started cluster %1$s with %2$d jobs in %3$s",
                            connection.getClusterName(), jobCount, TimeUtils.formatDuration(endTime
                                    - startTime, true));
                }
            } else {
                if (argForce) {
                    return Localise.format("Force started cluster %1$s with %2$d job in %3$s",
                            connection.getClusterName(), jobCount, TimeUtils.formatDuration(endTime
                                    - startTime, true));
                } else {
                    return Localise.format("Started cluster %1$s with %2$d job in %3$s",
                            connection.getClusterName(), jobCount, TimeUtils.formatDuration(endTime
                                    - startTime, true));
                }
            }
        } else {
            if (jobCount != 1) {
                return Localise.format("Joined cluster with %1$d jobs in %2$s", jobCount,
                        TimeUtils.formatDuration(endTime - startTime, true));
            } else {
                return Localise.format("Joined cluster with %1$d job in %2$s", jobCount,
                        TimeUtils.formatDuration(endTime - startTime, true));                
            }
        }
    }
    /*
     * Load config instances to perform validation and setup
     */
    private void initConfig() {
        LogUtils.consolePrint(logger, "Data directory: " + dirData);
        // Only the service description is printed here; its settings are not.
        if (Configs.hasService()) {
            LogUtils.consolePrint(logger, "Configuration service: "
                    + Configs.getService().getServiceDescription());
        } else {
            LogUtils.consolePrint(logger, "Configuration service: none");
        }
        Configs.addConfigs(AWSClient.class);
        Configs.addConfigs(AWSStatusService.class);
        Configs.addConfigs(AWSUserService.class);
        Configs.addConfigs(JDBCStatusService.class);
        Configs.addConfigs(UnixUserService.class);
        // The AD user service's configs are registered only with early access on;
        // Boolean.TRUE.equals treats a missing value as false.
        if (Boolean.TRUE.equals(Configs.get(EARLY_ACCESS))) {
            Configs.addConfigs(ADUserService.class);
        }

        // Only startup configs are listed, and only at debug level, each marked when it holds its
        // default value.
        if (logger.isDebugEnabled()) {
            LogUtils.consolePrint(logger, "Startup configuration variables:");
            for (Config<?> config : Configs.getConfigs(true)) {
                if (config.isStartup()) {
                    if (config.isDefault()) {
                        Localise.logDebug(logger, "  %1$s: %2$s (default)", config.getName(),
                                config.getValue());
                    } else {
                        Localise.logDebug(logger, "  %1$s: %2$s", config.getName(), config
                                .getValue());
                    }
                }
            }
        }
    }

    private HazelcastInstance initHazelcast() {
        try {
            connection = new ServerConnection(servers);
        } catch (ConnectionException e) {
            Localise
                    .logError(logger, "Unexpected exception opening server connection - %s", e
                            .getMessage());
            exit(1);
        }
        HazelcastInstance hazelcast = connection.getHazelcast();
        Cluster cluster = hazelcast.getCluster();

        // Hazelcast lists members oldest first, so this is true only for the member that formed
        // the cluster.
        firstMember = cluster.getMembers().iterator().next().equals(cluster.getLocalMember());
        if (firstMember) {
            promoteHazelcast(hazelcast);
        }
        
        // The connection manager instance is created here, and start is called later in
        // initConnectionManager.
        ConnectionManager.getInstance(hazelcast);
        // Membership changes are only logged, at warn level.
        hazelcast.getCluster().addMembershipListener(new MembershipListener() {

            @Override
            public void memberAdded(MembershipEvent membershipEvent) {
                Localise.logWarn(logger, "Member added - %s", membershipEvent.getMember()
                        .getSocketAddress(EndpointQualifier.MEMBER));
            }

            @Override
            public void memberRemoved(MembershipEvent membershipEvent) {
                Localise.logWarn(logger, "Member removed - %s", membershipEvent.getMember()
                        .getSocketAddress(EndpointQualifier.MEMBER));
            }

            @Override
            public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
                Localise.logWarn(logger, "Member change - %s", memberAttributeEvent);
            }
        });

        return hazelcast;
    }

    private void promoteHazelcast(HazelcastInstance hazelcast) {
        Cluster cluster = hazelcast.getCluster();
        // The first member may be the only server, so its limit is 1; others take the licence's
        // maximum. The local member is still a lite member and is not counted. For example, with a
        // limit of 3, two full members allow promotion, while three end the process.
        int maxServers = firstMember ? 1 : LicenseManager.getInstance(hazelcast).getServerLicense()
                .getMaxServers();
        int servers = 0;
        
        for (Member member : cluster.getMembers()) {
            if(!member.isLiteMember()) {
                servers++;
            }
        }
        
        if (servers >= maxServers) {
            Localise
                    .logFatal(
                            logger,
                            "%1$s %2$s of %3$s servers are running, please contact %4$s if you wish to extend your license.",
                            Program.getName(), Integer.toString(servers), Integer
                                    .toString(maxServers), Program.getVendor());
            exit(1);
        }

        Localise.logDebug(logger, "Promoting hazelcast");
        try {
            cluster.promoteLocalLiteMember();
        } catch (Exception e) {
            Localise.logFatal(logger, e, "Unexpected error enabling hazelcast - %s", e.getMessage());
            exit(1);
        }
        // Configs receives the instance only after promotion succeeds.
        Configs.setHazelcast(hazelcast);
    }

    private void initConnectionManager() {
        ConnectionManager manager = ConnectionManager.getInstance(connection.getHazelcast());

        // The manager is started before the connection registers with it.
        manager.start();
        try {
            connection.register(null);
        } catch (ConnectionException e) {
            Localise.logFatal(logger, "Could not register connection with server - %s", e
                    .getMessage());
            exit(1);
        }
    }

    private void initPersistence() {
        try {
            // Opening persistence honours the force flag. An IllegalStateException is reported on
            // the console before exiting; a licence failure exits with code 1 and nothing more is
            // logged here.
            persistManager = PersistManager.getInstance(connection.getHazelcast(), argForce);
        } catch (IllegalStateException e) {
            LogUtils.consolePrint(logger, e.getMessage());
            Localise.logDebug(logger, e, e.getMessage());
            exit(1);
        } catch (LicenseManager.LicenseException e) {
            exit(1);
        }
    }

    private void initCommandManager() {
        commandManager = new CommandManager(connection.getHazelcast());

        Service service = UserManager.getInstance(connection.getHazelcast()).getUserService();
        // A null user service means users are held locally.
        if (service != null) {
            if (service.isConnected()) {
                LogUtils.consolePrint(logger, Localise.format("User service: %s - connected",
                        service.getServiceName()));

            } else {
                LogUtils.consolePrint(logger, Localise.format(
                        "User service: %s - attempting to connect", service.getServiceName()));
            }
            if (!StringUtils.isNullOrEmpty(service.getServiceDescription())) {
                LogUtils.consolePrint(logger, "  " + service.getServiceDescription());
            }
        } else {
            LogUtils.consolePrint(logger, "User service: local");
        }
    }

    private void initInternalJobs() {
        HazelcastInstance hazelcast = connection.getHazelcast();
        JobManager jobManager = JobManager.getInstance(hazelcast);
        // internal jobs
        if (!jobManager.isJob(CalendarUpdateJob.NAME)) {
            Job job = new CalendarUpdateJob().setMode(Job.Mode.ENABLED);

            jobManager.setJob(job);
            PersistManager.getInstance(hazelcast).save(job,
                    connection.getConnection(), 0);
        }
        // Called on each start, whether or not the calendar job was created.
        LicenseManager.getInstance(hazelcast).addServerJob();
        
        Service service = JobStatusManager.getInstance(hazelcast).getStatusService();
        if (service != null) {
            if (service.isConnected()) {
                LogUtils.consolePrint(logger, Localise.format("Status service: %s - connected",
                        service.getServiceName()));
            } else {
                LogUtils.consolePrint(logger, Localise.format(
                        "Status service: %s - attempting to connect", service.getServiceName()));
            }
            if (!StringUtils.isNullOrEmpty(service.getServiceDescription())) {
                LogUtils.consolePrint(logger, "  " + service.getServiceDescription());
            }
        } else {
            LogUtils.consolePrint(logger, "Status service: none");
        }
    }

    private void initShutdownHandlers() {
        // The returned signal is kept as the one that counts as a normal stop in signal.
        stopSignal = Program.registerHandler(this);
        // Install a shutdown handler for any kill shutdowns
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    @Override
    public void signal(int value) {
        Signal signal = Signal.valueOf(value);

        Localise.logDebug(logger, "Received %s (%d)", signal.description(), value);
        // normal exit code is 0
        exitCode = signal == stopSignal ? 0 : 2;

        // Only a stop signal marks the shutdown as expected, so for other signals close logs the
        // external-event warning.
        if (exitCode == 0) {
            Program.setShuttingDown(true);
        }
        // Before a connection exists there is nothing to drain, so the process exits at once with
        // the chosen code.
        if(connection != null) {
            close();
        } else {
            Program.exit(exitCode);
        }
    }
}
