package com.melrelix.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * An output of a command: its text, the style names to show it with, and the exception it failed
 * with, if any.
 */
public class CommandOutput
{
    /** The level of an output; an error is shown with the "bc-error" style. */
    public enum Level
    {
        INFO,
        ERROR
    }

    private final String output;
    private final Throwable exception;
    private final List<String> styles = new ArrayList<>();

    public CommandOutput(String output)
    {
        this(Level.INFO, output, null);
    }

    public CommandOutput(Level level, String output)
    {
        this(level, output, null);
    }

    /**
     * An error output of a command that failed with an exception.
     */
    public CommandOutput(Throwable exception)
    {
        this(Level.ERROR, "", exception);
    }

    private CommandOutput(Level level, String output, Throwable exception)
    {
        this.output = output != null ? output : "";
        this.exception = exception;
        if (level == Level.ERROR)
            this.styles.add("bc-error");
    }

    public void addStyle(String style)
    {
        this.styles.add(style);
    }

    public boolean hasException()
    {
        return this.exception != null;
    }

    public Throwable getException()
    {
        return this.exception;
    }

    public String getOutput()
    {
        return this.output;
    }

    public List<String> getStyles()
    {
        return this.styles;
    }
}
