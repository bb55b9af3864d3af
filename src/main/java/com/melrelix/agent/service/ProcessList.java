/*
 * Parses the text of a process-listing command into Process records keyed by pid, then links each
 * record into its parent's child set so callers can walk the process tree downwards. Both the
 * listing command and the regex that splits its lines are configs resolved for the OS given to the
 * constructor. addProcessList replaces any earlier contents.
 */
package com.melrelix.agent.service;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Output;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class ProcessList {
    static Logger logger = LogUtils.getLogger(ProcessList.class);
    
    /**
     * user:32 widens the user column to 32 characters; the columns must match the groups of
     * COMMAND_PROCESS_LIST_REGEX.
     */
    @StringConfig.Annotation(defaultValue = "ps -eo user:32,pid,ppid,pgid,command")
    public static final String COMMAND_PROCESS_LIST = "melrelix.processes.command.process.list";
    /**
     * Groups are user, pid, parent pid, process group and the rest of the line as the command.
     */
    @StringConfig.Annotation(defaultValue = "^\\s*(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(.+)\\s*$")
    public static final String COMMAND_PROCESS_LIST_REGEX = "melrelix.processes.command.process.list.regex";
    
    static {
        Configs.addConfigs(ProcessList.class);
    }

    private Program.OS os;
    private Pattern processPattern;
    
    /**
     * Keyed by pid; rebuilt by each addProcessList call.
     */
    private Map<Integer, Process> processes = new HashMap<>();
    
    public ProcessList(Program.OS os) {
        this.os = os;
        processPattern = Configs.getPattern(COMMAND_PROCESS_LIST_REGEX, os);
    }
        
    public boolean isEmpty() {
        return processes.isEmpty();
    }
    
    /**
     * Starts at index 1 to skip the header line, and stops at the first line the pattern does not
     * match, keeping the lines parsed before it.
     */
    public void addProcessList(Output output) {
        processes.clear();
        
        for (ListIterator<String> lines = output.getLines().listIterator(1); lines.hasNext(); ) {
            String line = lines.next();
            Matcher matcher = processPattern.matcher(line);
            if (matcher.matches()) {
                Process process = new Process(matcher.group(1),
                                              Integer.parseInt(matcher.group(2)),
                                              Integer.parseInt(matcher.group(3)),
                                              Integer.parseInt(matcher.group(4)),
                                              matcher.group(5));
                processes.put(process.getPid(), process);
            } else {
                Localise.logError(logger, "No match - %1$s", line);
                break;
            }
        }

        // A second pass is needed because a child may be listed before its parent; parents missing
        // from the list are skipped. Example: "bob 20 10 20 sh" with pid 10 present adds 20 to
        // 10's children.
        for (Process child : processes.values()) {
            Process parent = processes.get(child.ppid);
            if (parent != null) parent.childPids.add(child.pid);
        }
    }
    
    public String getProcessListCommand() {
        return Configs.get(COMMAND_PROCESS_LIST, os);
    }
    
    public Process getProcess(int pid) {
        return processes.get(pid);
    }

    /**
     * Created only by ProcessList; childPids is filled by addProcessList and exposed as a
     * read-only view.
     */
    public static class Process {
        private Process(String user, int pid, int ppid, int pgrp, String command) {
            this.user = user;
            this.pid = pid;
            this.ppid = ppid;
            this.pgrp = pgrp;
            this.command = command;
        }
        
        public String getUser()                 { return user;     }
        public int getPid()                     { return pid; }
        public int getPpid()                    { return ppid; }
        public int getPgrp()                    { return pgrp; }
        public Set<Integer> getChildPids()      { return Collections.unmodifiableSet(childPids); }
        public String getCommand()              { return command;  }
        
        private String user;
        private int pid;
        private int ppid;
        private int pgrp;
        private Set<Integer> childPids = new HashSet<>();
        private String command;
        
        @Override
        public String toString() {
            return String.format("%12s %5d %5d %5d %s", user, pid, ppid, pgrp, command);
        }
    }
}
