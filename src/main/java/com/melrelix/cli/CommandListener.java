package com.melrelix.cli;

import java.util.TimeZone;

/**
 * Takes what a CommandExecutor's commands give.
 */
public interface CommandListener
{
    /**
     * Called with each output of a command.
     */
    void commandOutput(CommandOutput output);

    /**
     * Returns true if the listener shows HTML fragments as markup.
     */
    boolean supportsHtml();

    /**
     * Called when the time zone of the commands changes.
     */
    void timeZoneUpdated(TimeZone timeZone);
}
