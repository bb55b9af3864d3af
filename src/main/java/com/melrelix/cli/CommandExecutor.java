package com.melrelix.cli;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.server.DataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Carries out the command lines of a user against the cluster of a connection, with the user's
 * permissions, and hands their output to a listener:
 * "job show NAME", "calendar show NAME", "property list GROUP", "acl list GROUP" and
 * "group set GROUP". A name that does not start with "/" is taken within the current group.
 * The command lines carried out are kept as a history, which "!-n" recalls.
 */
public class CommandExecutor
{
    private final CommandConnection connection;
    private final CommandListener listener;
    private final List<String> history = new ArrayList<>();
    private String defaultIndent = "  ";
    private Name currentGroup = null;

    public CommandExecutor(CommandConnection connection, CommandListener listener)
    {
        this.connection = connection;
        this.listener = listener;
    }

    /** Returns the text put before each line of output. */
    public String getDefaultIndent()
    {
        return this.defaultIndent;
    }

    public void setDefaultIndent(String defaultIndent)
    {
        this.defaultIndent = defaultIndent;
    }

    /** Returns the group that names are taken within, or null for the root. */
    public Name getCurrentGroup()
    {
        return this.currentGroup;
    }

    /**
     * Resolves a command line: "!-n" is the n-th last command line of the history, any other
     * text is the command line itself.
     *
     * @return The command line, or null if "!-n" has no such command line.
     */
    public String getCommand(String text)
    {
        if (text == null || !text.trim().startsWith("!-"))
            return text;
        try
        {
            int n = Integer.parseInt(text.trim().substring(2));

            return n > 0 && n <= this.history.size() ? this.history.get(this.history.size() - n) : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** Adds a command line to the history. */
    public void addCommand(String command)
    {
        this.history.add(command);
    }

    /** Returns the command line with the value after each word "password" hidden. */
    public String maskPassword(String command)
    {
        return command.replaceAll("(?i)(\\bpassword\\s*[=:]?\\s*)\\S+", "$1" + Property.HIDDEN);
    }

    /** Carries out a command line and hands its output to the listener. */
    public void executeCommand(String command)
    {
        addCommand(command);
        try
        {
            this.listener.commandOutput(execute(command.trim().split("\\s+", 3)));
        }
        catch (RuntimeException e)
        {
            this.listener.commandOutput(new CommandOutput(e));
        }
    }

    private CommandOutput execute(String[] words)
    {
        String command = words.length > 1 ? words[0] + " " + words[1] : words[0];

        if (!command.equals("job show") && !command.equals("calendar show") && !command.equals("property list")
            && !command.equals("acl list") && !command.equals("group set"))
            return error("Unknown command %1$s", command);
        if (words.length < 3)
            return error("Usage: %1$s NAME", command);

        Name name = words[2].startsWith("/") ? Name.parse(words[2]) : Name.parse(this.currentGroup, words[2]);

        if (name == null)
            return error("Invalid name %1$s", words[2]);
        if (!this.connection.getACLValidator().hasPermission(name, ACL.Permission.READ))
            return error("No %1$s permission on %2$s", ACL.Permission.READ.getLabel().toLowerCase(), name);
        switch (command)
        {
            case "job show":
                Job job = DataManager.getInstance(this.connection.getHazelcast()).getJob(name);

                return job != null ? output(job.toJSON().toString(2)) : error("No job %1$s", name);
            case "calendar show":
                Calendar calendar = DataManager.getInstance(this.connection.getHazelcast()).getCalendar(name);

                return calendar != null ? output(calendar.toJSON().toString(2)) : error("No calendar %1$s", name);
            case "property list":
                PropertyList properties = Hazelcast.getPropertyMap(this.connection.getHazelcast()).get(name);

                if (properties == null || properties.getValues().isEmpty())
                    return error("No properties %1$s", name);
                return output(properties.getValues().stream().sorted().map(Property::toString).collect(Collectors.joining("\n")));
            case "acl list":
                List<ACL> acls = new ArrayList<>(Hazelcast.getACLMap(this.connection.getHazelcast()).get(name));

                if (acls.isEmpty())
                    return error("No ACLs %1$s", name);
                return output(acls.stream().sorted().map(acl -> acl.getUserRole() + ": " + acl.getPermissions().stream()
                    .map(ACL.Permission::getLabel).collect(Collectors.joining(", "))).collect(Collectors.joining("\n")));
            default: // group set
                this.currentGroup = name.isRoot() ? null : name;
                return output(Localise.format("Current group %1$s", name));
        }
    }

    /** An output of lines, each after the default indent. */
    private CommandOutput output(String text)
    {
        return new CommandOutput(this.defaultIndent + text.replace("\n", "\n" + this.defaultIndent));
    }

    private CommandOutput error(String format, Object... args)
    {
        return new CommandOutput(CommandOutput.Level.ERROR, Localise.format(format, args));
    }
}
