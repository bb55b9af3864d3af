/*
 * Builds a terminal panel with an output area above a single-line input, backed by a
 * CommandExecutor that is created whenever the panel's data is set while its connection is
 * connected. Enter sends the input through executeCommand, which resolves it with the executor,
 * echoes it with passwords masked and hands it over for execution. Results arrive through
 * commandOutput. Arrow keys walk the executor's history using historyIndex and currentInput, and
 * dropped items are either appended to the input or turned into a show or list command that runs
 * at once. UI changes are wrapped in access.
 */
package com.melrelix.web.panel

import com.melrelix.cli.CommandExecutor
import com.melrelix.cli.CommandListener
import com.melrelix.cli.CommandOutput
import com.melrelix.core.Name
import com.melrelix.web.component.Icon
import com.melrelix.web.component.Text
import com.melrelix.web.component.TextField
import com.melrelix.web.data.NameData
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Scroll
import com.melrelix.web.util.access
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.ShortcutEventListener
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.value.ValueChangeMode
import java.util.TimeZone

/**
 *  A panel for showing a terminal where the user can enter commands
 */
class TerminalPanel : AbstractPanel(Intl.format("Terminal"), Icon.TERMINAL), CommandListener {
    private val contents = Div()
    private val outputField: Text
    private val inputField: TextField
    private var commandExecutor: CommandExecutor? = null
    private val inputTarget: DropTarget<TextField>
    private val enterListener: ShortcutEventListener
    private val upListener: ShortcutEventListener
    /**
     * How many steps back from the newest history entry the input currently shows; 0 means the
     * input holds the user's own text.
     */
    private var historyIndex = 0
    private val downListener: ShortcutEventListener
    /**
     * Text the user had typed before the first Up press, restored when Down brings historyIndex
     * back to 0.
     */
    private var currentInput = ""

    init {
        setId("terminal-panel")
        contents.addClassName("bc-terminal")
        contents.addClassName("bc-flex-vertical")
        addLayer(contents)

        outputField = Text().apply {
            setId("terminal-panel-output")
            addClassName("bc-flex-vertical")
            addClassName("bc-flex-fill")
        }
        contents.add(outputField)

        inputField = TextField().apply {
            setId("terminal-panel-input")
            addClassName("bc-input")
            setWidthFull()
            valueChangeMode = ValueChangeMode.EAGER
            isClearButtonVisible = true
        }
        contents.add(inputField)

        inputTarget = DragDrop.createTarget(inputField,
            DragDrop.Type.ACL,
            DragDrop.Type.CALENDER,
            DragDrop.Type.GROUP,
            DragDrop.Type.JOB,
            DragDrop.Type.NAME)
        // Drops are ignored unless DragDrop reports the target active and the dropped value is
        // non-null.
        inputTarget.addDropListener { event ->
            if (DragDrop.isActive(inputTarget)) {
                val value = DragDrop.getValue(event)
                if (value != null) {
                    var newText = inputField.value
                    var execute = false
                    val nameData = data
                    // Only a blank input with a dropped Name and panel data present yields a
                    // generated command; anything else is appended after the trimmed text with one
                    // space, e.g. "job show" plus a drop of x gives "job show x".
                    if (newText.isBlank() && value is Name && nameData != null) {
                        val sb = StringBuilder(value.toString())
                        val group = commandExecutor?.getCurrentGroup()
                        // Strips the current group prefix, e.g. group "a/b" and name "a/b/c"
                        // delete 3+1 characters, leaving "c".
                        if (group != null && sb.startsWith("$group/")) {
                            sb.delete(0, group.toString().length + 1)
                        }
                        execute = true
                        // The order of checks decides the command, so a name that is a job and
                        // also has a property becomes "job show".
                        if (nameData.isJob(value)) {
                            newText = "job show $sb"
                        } else if (nameData.isCalendar(value)) {
                            newText = "calendar show $sb"
                        } else if (nameData.hasProperty(value)) {
                            newText = "property list $sb"
                        } else if (nameData.hasACL(value)) {
                            newText = "acl list $sb"
                        } else if (nameData.isGroup(value)) {
                            newText = "group set $sb"
                        } else {
                            // Names matching no category are inserted as they are and not
                            // executed.
                            newText = value.toString()
                            execute = false
                        }
                    } else {
                        newText = "${newText.trimEnd()} $value"
                    }
                    access {
                        inputField.value = newText
                        inputField.focus()
                        if (execute) {
                            executeCommand()
                        }
                    }
                }
            }
        }
        enterListener = ShortcutEventListener {
            // Enter on an empty input does nothing.
            if (!inputField.isEmpty) {
                executeCommand()
            }
        }
        Shortcuts.addShortcutListener(this, enterListener, Key.ENTER).listenOn(inputField)

        upListener = ShortcutEventListener {
            // Only the first Up press saves the typed text, before history replaces it.
            if (historyIndex == 0) {
                currentInput = inputField.value
            }
            // The index is incremented before the lookup, so the first Up asks the executor for
            // "!-1", the next for "!-2".
            val command = commandExecutor?.let {
                "!-${++historyIndex}".let { index ->
                    it.getCommand(index)
                }
            }
            if (!command.isNullOrBlank()) {
                access {
                    inputField.value = command
                }
            } else {
                // No entry at that depth, so the increment is undone and the index stays on the
                // oldest entry found.
                --historyIndex
            }
        }
        // Event propagation is disabled so the arrow key event does not travel past the input.
        Shortcuts.addShortcutListener(this, upListener, Key.ARROW_UP).listenOn(inputField).setEventPropagationAllowed(
            false)

        downListener = ShortcutEventListener {
            // Down at index 0 does nothing; reaching 0 restores currentInput instead of a history
            // entry.
            if (historyIndex > 0) {
                --historyIndex
                if (historyIndex > 0) {
                    val command = commandExecutor?.getCommand("!-${historyIndex}")
                    access {
                        inputField.value = command
                    }
                } else {
                    access {
                        inputField.value = currentInput
                    }
                }
            }
        }
        Shortcuts.addShortcutListener(this, downListener, Key.ARROW_DOWN).listenOn(inputField)
            .setEventPropagationAllowed(false)
    }

    /** The data source for the current panel content */
    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            val connection = data?.getConnection()
            val connected = connection?.isConnected ?: false
            // The executor is replaced only when the new connection is connected; otherwise the
            // previous one is kept but the input is disabled.
            if (connected) {
                commandExecutor = CommandExecutor(connection!!, this).apply {
                    defaultIndent = ""
                }
            }
            inputField.isEnabled = connected
            // Every data change wipes the output and input.
            clear()
        }

    /** Clears the whole output of the terminal and the current input */
    fun clear() {
        access {
            inputField.clear()
            outputField.clear()
            // A fresh flex-fill div is added after each clear, so it always sits before any output
            // lines.
            Div().apply {
                addClassName("bc-flex-fill")
                outputField.add(this)
            }
        }
    }

    /** Set the focus to the input field of the terminal */
    override fun focus() {
        inputField.focus()
    }

    /** Return if the component provides support for html content or only plain text */
    override fun supportsHtml(): Boolean {
        return true
    }

    /** Executes the command entered in the terminal's input field */
    private fun executeCommand() {
        // Any command run resets history browsing to the user's own input.
        historyIndex = 0
        var command: String? = inputField.value
        if (command.isNullOrBlank()) {
            return
        }
        // "clear" is handled locally but still recorded in the executor's history.
        if (command == "clear") {
            commandExecutor?.addCommand(command)
            clear()
            return
        }
        // The executor resolves the raw input, for example a history reference like "!-1"; a null
        // or blank result is reported as an unknown command.
        command = commandExecutor?.getCommand(command)
        if (command.isNullOrBlank()) {
            // The unresolved input is echoed masked so the user sees what failed.
            outputCommand(commandExecutor?.maskPassword(inputField.value) ?: inputField.value)
            commandOutput(CommandOutput(CommandOutput.Level.ERROR, "Unknown command"))
            return
        }
        outputCommand(commandExecutor?.maskPassword(command) ?: command)
        commandExecutor?.executeCommand(command)
    }

    /** Adds an output line to the terminal's main output field */
    private fun outputCommand(command: String) {
        access {
            outputField.addLine(command, "bc-command")
            Scroll.toEnd(outputField)
            // The input is cleared only after the command line has been echoed.
            inputField.clear()
        }
    }

    /**
     * Callback for output received by executing commands
     *
     * @param output The command's output object
     */
    override fun commandOutput(output: CommandOutput) {
        access {
            // A non-blank exception message is printed before the regular output.
            if (output.hasException()) {
                output.getException().message?.let {
                    if (it.isNotBlank()) {
                        outputField.addLine(it, "bc-exception")
                    }
                }
            }
            // Output is split at blank lines: the pattern matches a line break, optional
            // whitespace and another line break, so "a\n\nb" becomes the lines "a" and "b", while
            // single breaks stay within one item.
            for (item in output.getOutput()
                .trimEnd()
                .split(Regex("\\R\\s*\\R"))) {
                if (item.isNotBlank()) {
                    outputField.addLine(item, output.getStyles())
                }
            }
            Scroll.toEnd(outputField)
        }
    }

    override fun timeZoneUpdated(timeZone: TimeZone?) {
        TODO("Not yet implemented")
    }
}
