/*
 * Gathers the program's identity, host and user details, command-line parsing, signal dispatch and
 * exit. The static initializer registers AddressHandler with args4j when the class loads, so any
 * parser built later reads host[:port] options through NetUtils.parseInetSocketAddress. A Program
 * wraps one args4j parser bound to a bean; parseArgs fills that bean's annotated fields. The
 * signal handler list and the shutting-down flag are static, so they are shared across the whole
 * JVM.
 */
package com.melrelix.core;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jnr.constants.platform.Signal;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionHandlerFilter;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;
import org.kohsuke.args4j.OptionHandlerRegistry;
import org.kohsuke.args4j.OptionDef;

/**
 * The running program: its name, version and host, its command line, signals and exit.
 */
public class Program
{
    private static final String NAME = "MelreLix";
    private static final String VERSION = "1.0.0";
    private static final String VENDOR = "Example Software";

    /** The operating systems a host may run. */
    public enum OS
    {
        LINUX,
        MACOS,
        SOLARIS,
        AIX,
        WINDOWS;

        /**
         * Returns the OS with the given name ("Linux", "Mac OS X", "SunOS", ...), or LINUX.
         */
        public static OS of(String name)
        {
            // A null name throws NullPointerException here; matching is by prefix, so "Mac OS X"
            // and "Windows 11" both resolve.
            String lower = name.toLowerCase(Locale.ROOT);

            if (lower.startsWith("mac") || lower.startsWith("darwin"))
                return MACOS;
            if (lower.startsWith("sunos") || lower.startsWith("solaris"))
                return SOLARIS;
            if (lower.startsWith("aix"))
                return AIX;
            if (lower.startsWith("windows"))
                return WINDOWS;
            // Any name that matches no prefix, such as "Linux" or "FreeBSD", falls through to
            // LINUX.
            return LINUX;
        }
    }

    /** Is told of each signal that stops the program. */
    public interface SignalHandler
    {
        void signal(int signal);
    }

    /** A library that the program uses, and its licence. */
    public static class Credit
    {
        private final String name, nameURL, license, licenseURL;

        Credit(String name, String nameURL, String license, String licenseURL)
        {
            this.name = name;
            this.nameURL = nameURL;
            this.license = license;
            this.licenseURL = licenseURL;
        }

        public String getName()
        {
            return this.name;
        }

        public String getNameURL()
        {
            return this.nameURL;
        }

        public String getLicense()
        {
            return this.license;
        }

        public String getLicenseURL()
        {
            return this.licenseURL;
        }

        /** The name of a licence text under docs/, where one is bundled. */
        public String getLicenseText()
        {
            return null;
        }
    }

    private static final String APACHE = "https://www.apache.org/licenses/LICENSE-2.0";
    /**
     * List.of makes the list unmodifiable, so callers of getCredits cannot change it.
     */
    private static final List<Credit> credits = List.of(
        new Credit("Apache Log4j", "https://logging.apache.org/log4j/2.x/", "Apache License 2.0", APACHE),
        new Credit("args4j", "https://args4j.kohsuke.org/", "MIT License", "https://opensource.org/licenses/MIT"),
        new Credit("Eclipse Layout Kernel", "https://eclipse.dev/elk/", "Eclipse Public License 2.0", "https://www.eclipse.org/legal/epl-2.0/"),
        new Credit("Gson", "https://github.com/google/gson", "Apache License 2.0", APACHE),
        new Credit("Hazelcast", "https://hazelcast.com/", "Apache License 2.0", APACHE),
        new Credit("iCal4j", "https://www.ical4j.org/", "BSD 3-Clause License", "https://opensource.org/licenses/BSD-3-Clause"),
        new Credit("JNR POSIX", "https://github.com/jnr/jnr-posix", "Eclipse Public License 2.0", "https://www.eclipse.org/legal/epl-2.0/"),
        new Credit("JSON in Java", "https://github.com/stleary/JSON-java", "Public Domain", null),
        new Credit("Kotlin", "https://kotlinlang.org/", "Apache License 2.0", APACHE),
        new Credit("Protocol Buffers", "https://protobuf.dev/", "BSD 3-Clause License", "https://opensource.org/licenses/BSD-3-Clause"),
        new Credit("Quartz Scheduler", "https://www.quartz-scheduler.org/", "Apache License 2.0", APACHE),
        new Credit("Vaadin", "https://vaadin.com/", "Apache License 2.0", APACHE));

    /** The POSIX calls of this host. */
    public static final POSIX posix = POSIXFactory.getPOSIX();

    /**
     * Guarded by its own monitor both when adding and when copying for dispatch.
     */
    private static final List<SignalHandler> handlers = new ArrayList<>();
    /**
     * Read and written only through the synchronized setShuttingDown.
     */
    private static boolean shuttingDown = false;

    private final CmdLineParser parser;

    static
    {
        // This runs before any CmdLineParser is built in this class, so options typed as this
        // package's InetSocketAddress find AddressHandler.
        OptionHandlerRegistry.getRegistry().registerHandler(InetSocketAddress.class, AddressHandler.class);
    }

    /**
     * Creates the command line of a program.
     *
     * @param bean The object whose args4j annotated fields take the arguments.
     */
    public Program(Object bean)
    {
        this.parser = new CmdLineParser(bean);
    }

    public void parseArgs(String[] args) throws CmdLineException
    {
        this.parser.parseArgument(args);
    }

    public void printUsage(PrintStream out)
    {
        this.printUsage(out, false);
    }

    /**
     * Prints the usage line, and with all the options too.
     */
    public void printUsage(PrintStream out, boolean all)
    {
        // printExample with the ALL filter lists every option on the usage line, not only required
        // ones.
        out.println("Usage: " + getName() + this.parser.printExample(OptionHandlerFilter.ALL));
        if (all)
            this.parser.printUsage(out);
    }

    public static String getName()
    {
        return NAME;
    }

    public static Version getVersion()
    {
        return new Version(VERSION);
    }

    public static String getVendor()
    {
        return VENDOR;
    }

    public static String getCopyright()
    {
        return "Copyright (c) " + VENDOR + " Pty Ltd";
    }

    public static List<Credit> getCredits()
    {
        return credits;
    }

    public static void printVersion()
    {
        System.out.println(getName() + " " + getVersion());
        System.out.println(getCopyright());
    }

    public static String getOsName()
    {
        return System.getProperty("os.name");
    }

    public static String getOsArch()
    {
        return System.getProperty("os.arch");
    }

    public static String getOsVersion()
    {
        return System.getProperty("os.version");
    }

    /**
     * Returns the OS of this host in lower case, e.g. "linux".
     */
    public static String getOs()
    {
        // For example, os.name "Mac OS X" gives MACOS and then "macos".
        return OS.of(getOsName()).name().toLowerCase(Locale.ROOT);
    }

    public static String getJavaVersion()
    {
        return System.getProperty("java.version");
    }

    public static String getJavaVendor()
    {
        return System.getProperty("java.vendor");
    }

    public static String getUserName()
    {
        return System.getProperty("user.name");
    }

    public static boolean isRootUser()
    {
        // Checks the effective uid, so a setuid process that runs as root also counts.
        return posix.geteuid() == 0;
    }

    /**
     * Sets whether the program is shutting down.
     *
     * @return The state before.
     */
    public static synchronized boolean setShuttingDown(boolean value)
    {
        // A test-and-set: when several threads pass true, only the first receives false, which
        // lets one caller claim the shutdown.
        boolean before = shuttingDown;

        shuttingDown = value;
        return before;
    }

    /**
     * Passes the stopping signals (HUP, INT and TERM) to a handler.
     *
     * @return The signal of a normal stop, TERM.
     */
    public static Signal registerHandler(SignalHandler handler)
    {
        synchronized (handlers)
        {
            // JVM handlers are installed only on the first registration; later calls only add to
            // the list, and the same handler added twice is called twice.
            if (handlers.isEmpty())
            {
                for (Signal signal : new Signal[] {Signal.SIGHUP, Signal.SIGINT, Signal.SIGTERM})
                {
                    // substring(3) drops the "SIG" prefix, because sun.misc.Signal expects names
                    // such as "HUP", "INT" and "TERM".
                    sun.misc.Signal.handle(new sun.misc.Signal(signal.name().substring(3)), s -> {
                        List<SignalHandler> all;
                        synchronized (handlers)
                        {
                            // Copying under the lock and then calling outside it lets a handler
                            // register another handler without a ConcurrentModificationException
                            // and without holding the lock while it runs.
                            all = new ArrayList<>(handlers);
                        }
                        all.forEach(h -> h.signal(s.getNumber()));
                    });
                }
            }
            handlers.add(handler);
        }
        // Callers can compare a received signal number with this to tell a normal stop from a
        // hangup or interrupt.
        return Signal.SIGTERM;
    }

    public static void exit(int code)
    {
        System.exit(code);
    }

    /**
     * Exits, telling of an error code on the console, at once without the shutdown hooks when
     * halt is set.
     */
    public static void exit(int code, boolean error, boolean halt)
    {
        if (error)
            System.err.println(getName() + " exited with code " + code);
        // halt ends the JVM at once, skipping shutdown hooks, so the System.exit below is reached
        // only when halt is false.
        if (halt)
            Runtime.getRuntime().halt(code);
        System.exit(code);
    }

    /**
     * Reads a host[:port] argument.
     */
    public static class AddressHandler extends OneArgumentOptionHandler<InetSocketAddress>
    {
        public AddressHandler(CmdLineParser parser, OptionDef option, Setter<? super InetSocketAddress> setter)
        {
            super(parser, option, setter);
        }

        @Override
        protected InetSocketAddress parse(String argument) throws CmdLineException
        {
            try
            {
                // The java.net address that NetUtils parses is wrapped in this package's
                // InetSocketAddress; for example ":8080" takes the default host with port 8080.
                return new InetSocketAddress(NetUtils.parseInetSocketAddress(argument));
            }
            catch (Exception e)
            {
                // Any failure, such as a NumberFormatException from "host:abc" or an out-of-range
                // port, becomes a CmdLineException carrying the argument, so args4j reports it as
                // a command-line error.
                throw new CmdLineException(owner, Localise.format("invalid server %1$s - %2$s", argument, e.getMessage()), e);
            }
        }
    }
}
