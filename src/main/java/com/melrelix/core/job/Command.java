package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Duplicatable;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job.Action;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Container for shell command.
 */
public class Command implements Duplicatable<Command>, Message<Command>
{
    /** The message tag. */
    private static final String MESSAGE_TAG = "command";
    /** The bash command interpreter. */
    public static final String BASH = (String) Configs.get("melrelix.command.bash");

    /** The command action. */
    private Action action;
    /** The command line. */
    private String command = null;
    /** The command input. */
    private List<String> input = new ArrayList<>();
    
    /**
     * Creates an empty command.
     */
    public Command()
    {
        // Zero argument constructor for serialisation.
    }
    
    /**
     * Creates an empty command with the specified action.
     * 
     * @param action The command action.
     */
    public Command(final Action action)
    {
        // The command line is the empty string here, not null.
        this(action, "");
    }
    
    /**
     * Creates a command with action of START.
     * 
     * @param command The command line.
     */
    public Command(final String command)
    {
        this(Action.START, command);
    }

    /**
     * Creates a shell command.
     * 
     * @param action The command action.
     * @param command The command line.
     */
    public Command(final Action action, final String command)
    {
        this.action = action;
        this.command = command;
    }

    /**
     * Returns the command action.
     *
     * @return the command action.
     */
    public Action getAction()
    {
        return this.action;
    }
    
    /**
     * Returns the command line.
     *
     * @return The command line.
     */
    public String getCommand()
    {
        return this.command;
    }

    /**
     * Set the command line.
     *
     * @param command The command line.
     * @return The command.
     */
    public Command setCommand(final String command)
    {
        this.command = command;
        
        return this;
    }

    /**
     * Returns the command input.
     *
     * @return The command input.
     */
    public List<String> getInput()
    {
        return this.input;
    }
    
    /**
     * Checks if the command has input.
     *
     * @return True if the command has input.
     */
    public boolean hasInput()
    {
        return !input.isEmpty();
    }
    
    /**
     * Clears the command input.
     *
     * @return The command.
     */
    public Command clearInput()
    {
        input.clear();
        
        return this;
    }
    
    /**
     * Sets the command input.
     *
     * @param input The command input.
     * @return The command.
     */
    public Command setInput(final List<String> input)
    {
        return this.clearInput().addInput(input);
    }
       
    /**
     * Sets the command input.
     *
     * @param input The command input lines.
     * @return The command.
     */
    public Command setInput(final String... input)
    {
        return this.clearInput().addInput(input);
    }
    
    /**
     * Adds command input.
     *
     * @param input The command input lines.
     * @return The command.
     */
    public Command addInput(final String... input)
    {
        // A single empty string counts as no input, so setInput("") just clears it. An empty
        // string among several lines is kept.
        if (input.length == 1 && input[0].isEmpty())
            // Nothing to add.
            return this;
        
        // Place the input onto a list for processing.
        
        List<String> lines = new ArrayList<>();
        
        Collections.addAll(lines, input);
        
        // addInput(List) splits each element on newlines. Java's split drops trailing empty parts,
        // so "a\nb\n" becomes "a", "b" and "\n" alone adds nothing.
        return this.addInput(lines);
    }
    
    /**
     * Adds command input.
     *
     * @param lines The command input lines.
     * @return The command.
     */
    public Command addInput(final List<String> lines)
    {
        // Add the input line by line. It's possible that the line contains
        // multiple lines separated by line feeds, so need to split the line up.
        
        for (String line : lines)
            Collections.addAll(this.input, line.split("\\n"));

        return this;
    }
    
    /**
     * Creates a script from the command line. The command line is moved into
     * the input and the bash command interpreter becomes the command.
     * 
     * @return The command.
     */
    public Command toScript()
    {
        // Input must be empty, so calling this twice throws. The command becomes the first input
        // line and BASH becomes the command.
        if (!input.isEmpty())
            throw new IllegalStateException(Localise.format("Command already has input"));
      
        // Add the command to the input and set the command line to run
        // the bash command interpreter.
        
        this.input.add(this.command);
        this.command = BASH;
        
        return this;
    }
    
    /**
     * Validates the command line. At the moment shell pipes are not allowed. Modifiers. Multiline scripts. Special characters. 
     * 
     * @throw IllegalArgumentException Command is invalid.
     */
    public void validate() throws IllegalArgumentException
    {
        validate(this.command);
    }

    /**
     * Validates the command line. At the moment shell pipes are not allowed. Modifiers. Multiline scripts. Special characters. 
     *
     * @param command The command line.
     * @throw IllegalArgumentException Command is invalid.
     */
    public static void validate(String command) throws IllegalArgumentException
    {
        // Checks are plain substring tests, so characters are rejected even inside quotes: echo
        // "a|b" fails. The first matching rule sets the message, so "a || b" reports pipes, not
        // sequences.
        if (command == null)
            // Nothing to validate.
            return;
        if (command.contains("\n") || command.contains("\r"))
            // newlines.
            throw new IllegalArgumentException(Localise.format("Newlines are not supported."));
        if (command.contains("|"))
            // pipes.
            throw new IllegalArgumentException(Localise.format("Shell pipes are not supported."));
        if (command.contains("<") || command.contains(">"))
            // redirection.
            throw new IllegalArgumentException(Localise.format("Shell redirects are not supported."));
        if (command.contains(";") || command.contains("&&") || command.contains("||"))
            // command sequences.
            throw new IllegalArgumentException(Localise.format("Shell command sequences is not supported."));
        if (command.contains("`"))
            // command substitution
            throw new IllegalArgumentException(Localise.format("Shell command substitution is not supported."));
        if (command.contains("$"))
            // variable substitution
            throw new IllegalArgumentException(Localise.format("Shell variable substitution is not supported."));
        // Only a trailing "&" is rejected here, after trimming; "&&" was already rejected above.
        if (command.trim().endsWith("&"))
            // Execution in background.
            throw new IllegalArgumentException(Localise.format("Executing commands in the background is not supported."));

        if (command.contains("*") || command.contains("?") || command.contains("[") || command.contains("]"))
            // Don't support globbing.
            throw new IllegalArgumentException(Localise.format("Shell globbing in not supported"));
    }

    /**
     * Returns a string containing the command.
     * 
     * @return The command string. 
     */
    @Override
    public String toString()
    {
        return String.format("%s: %s", StringUtils.capitalise(action), command);
    }

    /**
     * Returns the differences between two states of a command line.
     *
     * @param before The command before the change.
     * @param after The command after the change.
     * @return The array of before and after differences.
     */
    public static JSONArray diffCommand(Command before, Command after)
    {
        // A missing command on either side is passed to Diff as null.
        return Diff.diff(before != null? before.getCommand() : null, after != null? after.getCommand() : null);
    }
    
    /**
     * Returns the differences between two states of a shell command input.
     *
     * @param before The command before the change.
     * @param after The command after the change.
     * @return The array of before and after differences.
     */
    public static JSONArray diffInput(Command before, Command after)
    {
        // Empty when both are null or the inputs are equal; otherwise [before, after], with
        // JSONObject.NULL for a missing side.
        JSONArray diff = new JSONArray();
             
        if (before != null)
        {
            if (after != null)
            {
                // If changed, add before and after.
                if (!before.input.equals(after.input))
                {
                    diff.put(JSON.array(before.input));
                    diff.put(JSON.array(after.input));
                }
            }
            else
            {
                // Removed, add before and null.
                diff.put(JSON.array(before.input));
                diff.put(JSONObject.NULL);
            }
        }
        else
        {
            if (after != null)
            {
                // Added, add null and after.
                diff.put(JSONObject.NULL);
                diff.put(JSON.array(after.input));
            }
        }

        return diff;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public ProtoJob.ShellCommand.Builder toProto()
    {
        // Create the proto builder.
        ProtoJob.ShellCommand.Builder protoBuilder = ProtoJob.ShellCommand.newBuilder();

        // START is left out, so a round trip keeps it only if fromProto maps an unset action back
        // to START.
        if (this.action != Action.START)
            protoBuilder.setAction(this.action.toProto());
        // A null or empty command is left out, and fromProto restores it as "". A null command
        // therefore comes back as "".
        if (!StringUtils.isNullOrEmpty(this.command))
            protoBuilder.setCommand(this.command);

        protoBuilder.addAllInput(this.input);

        return protoBuilder;
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public Command fromProto(final byte[] proto) throws InvalidProtocolBufferException
    {
        // Parse the proto shell command.
        ProtoJob.ShellCommand protoCommand = ProtoJob.ShellCommand.parseFrom(proto);
        
        this.action = Job.Action.fromProto(protoCommand.getAction());
        this.command = protoCommand.hasCommand() ? protoCommand.getCommand() : "";
        // Cleared first so a reused object does not keep old input lines.
        this.input.clear();
        this.input.addAll(protoCommand.getInputList());
        
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Command duplicate()
    {
        // Copies through the message serializer rather than field by field.
        MessageSerializer serializer = new MessageSerializer();
        return (Command) serializer.duplicate(this);
    }
}
