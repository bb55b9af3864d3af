/*
 * Drives the Job panel, the terminal and the job flow of a mocked Vaadin desktop while a real
 * server and agent run the jobs. Helpers create command jobs over the shared connection and read a
 * job's latest status straight from the cluster's status map. They also poll with client
 * roundtrips, so that work queued for the UI runs while a test waits. Each test creates its own
 * job under a distinct name and selects it through the panel's data once the desktop lists it. It
 * then acts on buttons, grid rows, tabs, key shortcuts or drag events, and waits for the status or
 * the components to follow. The job flow test reads the JavaScript calls queued for the browser
 * and answers them with hand-built events.
 */
package com.melrelix.web.panel;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.ShortcutsKt;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.server.JobStatusManager;
import com.melrelix.server.ServerProcess;
import com.melrelix.web.DesktopTestSupport;
import com.melrelix.web.component.JobFlowElk;
import com.melrelix.web.component.JobStatusesField;
import com.melrelix.web.component.OutputField;
import com.melrelix.web.component.Text;
import com.melrelix.web.data.NameData;
import com.melrelix.web.view.DesktopView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dnd.DragEndEvent;
import com.vaadin.flow.component.dnd.DragStartEvent;
import com.vaadin.flow.component.dnd.DropEvent;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.dom.Element;

import elemental.json.Json;
import elemental.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starting, force starting and killing a command job from the Job panel, reading its runs in the
 * history and in Job output, the terminal, and the job flow, against a server and an agent.
 */
class JobRunTest extends DesktopTestSupport
{
    @BeforeAll
    static void startServer() throws Exception
    {
        start(true);
    }

    /** Creates a command job for this host's agent and this user through the connection. */
    private static Name create(String name, String command, Job.Mode mode, Condition... conditions)
    {
        // The job is given this machine's lowercased host name and the JVM's user name, and its
        // command is wrapped in a Command, so the local agent can run it.
        CommandJob job = new CommandJob(Name.parse(name)).setHostName(NetUtils.getHostName().toLowerCase())
            .setUserName(System.getProperty("user.name")).setCommand(new Command(command));
        job.setMode(mode);
        // Conditions are added in the order given; with none, the job depends on nothing.
        for (Condition condition : conditions)
            job.addCondition(condition);
        // The test fails here if the server refuses the creation. The name returned is the one
        // Name.parse produced, which callers use for every later lookup.
        assertTrue(connection().sendReceive(new JobCommand(job, JobCommand.Action.CREATE)).getResult().wasSuccess());
        return job.getName();
    }

    private static Status status(Name name)
    {
        try
        {
            // The map is keyed by job name and holds the latest status as bytes that
            // Status.fromProto reads back. A job that has reported nothing yet gives null, which
            // is passed on as a null status.
            byte[] data = (byte[]) connection().getHazelcast().getMap(JobStatusManager.STATUS_MAP_NAME).get(name);
            return data != null ? new Status().fromProto(data) : null;
        }
        catch (Exception e)
        {
            // Checked exceptions from the map or from decoding are rethrown unchecked, so status
            // can be called inside the waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Waits, running the UI's queued work, until the job's latest status passes the test. */
    private static Status await(Name name, Predicate<Status> test) throws InterruptedException
    {
        // Each poll first runs a roundtrip, so server pushes reach the mock UI. A missing status
        // counts as not yet passing. The limit is 60 s; on timeout the failure message carries the
        // last status and the agent's output.
        if (!ServerProcess.waitFor(() -> {
            MockVaadin.clientRoundtrip();
            Status status = status(name);
            return status != null && test.test(status);
        }, 60_000))
            fail("status " + status(name) + "\n--- agent:\n" + agent.getOutput());
        // One more roundtrip applies the UI updates caused by the passing status before the caller
        // inspects components. The status is read again, so the caller may get a newer status than
        // the one that passed.
        MockVaadin.clientRoundtrip();
        return status(name);
    }

    private static void waitUntil(BooleanSupplier test) throws InterruptedException
    {
        // Like await, but for any UI condition, with a 30 s limit and no diagnostics beyond the
        // failed assertion.
        assertTrue(ServerProcess.waitFor(() -> {
            MockVaadin.clientRoundtrip();
            return test.getAsBoolean();
        }, 30_000));
    }

    private static NameData data()
    {
        // The Job panel's data model; select reads it to learn whether the desktop knows a name,
        // and to select that name.
        return LocatorJ._get(JobPanel.class).getData();
    }

    /** Selects a job as the explorer does, once the desktop knows it. */
    private static void select(Name name) throws InterruptedException
    {
        // A job created a moment ago reaches the desktop asynchronously, so selecting it before
        // the data lists it could select nothing.
        waitUntil(() -> data().isJob(name));
        data().select(name);
        MockVaadin.clientRoundtrip();
    }

    private static void showTab(String id)
    {
        // orElseThrow fails the test if the tab has no parent; selecting the tab through its Tabs
        // is what brings its panel into view.
        Tab tab = LocatorJ._get(Tab.class, spec -> spec.withId(id));
        ((Tabs) tab.getParent().orElseThrow()).setSelectedTab(tab);
        MockVaadin.clientRoundtrip();
    }

    /** The Start and Kill buttons of the Job panel's footer. */
    private static Button control(int index)
    {
        // Children are taken in order: index 0 is Start and index 1 is Kill.
        return (Button) LocatorJ._get(JobPanel.StatusControls.class).getChildren().toList().get(index);
    }

    private static String value(String id)
    {
        return LocatorJ._get(TextField.class, spec -> spec.withId(id)).getValue();
    }

    /** The lines of a Text: its text nodes, line by line. */
    private static List<String> lines(Text text)
    {
        // Each child of the Text holds one line; its text nodes are flattened out, and element
        // children such as markup are dropped.
        return text.getElement().getChildren().flatMap(Element::getChildren).filter(Element::isTextNode)
            .map(Element::getText).collect(Collectors.toList());
    }

    @Test
    void aStartedJobsRunShowsInTheHistoryAndJobOutputWithHeadAndTail() throws Exception
    {
        // seq prints 3000 numbered lines, which is long enough that Job output shows only a head
        // and a tail.
        Name name = create("/web/run/seq", "/usr/bin/seq 3000", Job.Mode.ENABLED);
        select(name);

        // control(0) is the Start button.
        ButtonKt._click(control(0));
        Status status = await(name, Status::isInactive);
        assertEquals(Status.Result.SUCCESS, status.getResult(), status.toString());

        JobStatusesField history = LocatorJ._get(JobStatusesField.class);
        // A row with a null status is the row that loads more, not a run, so the test waits until
        // the single row is the run itself.
        waitUntil(() -> GridKt._size(history) == 1 && GridKt._get(history, 0).getStatus() != null);
        GridKt._selectRow(history, 0);
        MockVaadin.clientRoundtrip();

        assertEquals(name.toString(), value("job-output-panel-name"));
        // A finished run shows its time as a start and an end joined by " to ".
        assertTrue(value("job-output-panel-time").contains(" to "), value("job-output-panel-time"));
        // The run records the logged-in desktop user as the one who started it.
        assertEquals("admin", value("job-output-panel-started-by"));
        List<Text> texts = LocatorJ._find(LocatorJ._get(OutputField.class, spec -> spec.withId("job-output-panel-output")), Text.class);
        // Two Text parts: the head, which starts at the first line "1", and the tail, which ends
        // at the last line "3000".
        assertEquals(2, texts.size());
        assertEquals("1", lines(texts.get(0)).get(0));
        assertEquals("3000", lines(texts.get(1)).get(lines(texts.get(1)).size() - 1));
    }

    @Test
    void theHistoryLoadsTheRunsBeforeItsFirstPage() throws Exception
    {
        Name name = create("/web/run/often", "/bin/true", Job.Mode.ENABLED);
        // Timestamp of the previous run, so each await waits for a status newer than the one the
        // last run left. For example, the second run must report a timestamp greater than the
        // first run's.
        long last = 0;
        for (int i = 0; i < 6; i++)
        {
            assertTrue(connection().sendReceive(new JobControl(name, Job.Action.START)).getResult().wasSuccess());
            // A local copy, because the lambda needs an effectively final value.
            long before = last;
            last = await(name, s -> s.isInactive() && s.getTimestamp() > before).getTimestamp();
        }
        select(name);

        // Each run leaves more than one status, so a first page of ten statuses ends in a row to load more.
        JobStatusesField history = LocatorJ._get(JobStatusesField.class);
        // Index of the last row.
        int more = GridKt._size(history) - 1;
        // Fewer than six rows hold runs before loading more, which proves the first page stopped
        // short of the history.
        assertTrue(more < 6, "" + more);
        // The last row has no status: it is the row that loads more.
        assertEquals(null, GridKt._get(history, more).getStatus());
        // Clicking it loads the remaining runs. Afterwards exactly six rows remain, each a
        // successful run, with no load-more row left.
        GridKt._clickItem(history, more);
        MockVaadin.clientRoundtrip();
        assertEquals(6, GridKt._size(history));
        for (int row = 0; row < 6; row++)
            assertEquals(Status.Result.SUCCESS, GridKt._get(history, row).getStatus().getResult());

        // A status of another job than the one shown switches the history to that job, where it stands once.
        history.setJobName(null);
        // The job name was cleared just before, so this status comes from a job other than the one
        // shown.
        history.addStatus(status(name), false, true);
        MockVaadin.clientRoundtrip();
        List<Long> starts = new ArrayList<>();
        for (int row = 0; row < GridKt._size(history); row++)
            if (GridKt._get(history, row).getStatus() != null)
                starts.add(GridKt._get(history, row).getStatus().getStartTimestamp());
        // A set of start timestamps the same size as the list means that no run appears twice.
        assertEquals(new HashSet<>(starts).size(), starts.size(), starts.toString());
    }

    @Test
    void aRunningJobIsKilledByItsKillButton() throws Exception
    {
        Name name = create("/web/run/sleep", "/bin/sleep 30", Job.Mode.ENABLED);
        select(name);

        ButtonKt._click(control(0));
        // The test waits for RUNNING before it clicks Kill, since there is nothing to kill before
        // the agent starts the command.
        await(name, s -> s.getState() == Status.State.RUNNING);
        // The Kill button, control(1), becomes visible only once the panel sees the job running.
        waitUntil(() -> control(1).isVisible());
        ButtonKt._click(control(1));

        assertEquals(Status.Result.KILLED, await(name, Status::isInactive).getResult());
        JobStatusesField history = LocatorJ._get(JobStatusesField.class);
        // The history row is updated after the status changes, so the test waits for its label to
        // end in "Killed".
        waitUntil(() -> GridKt._get(history, 0).getLabel().endsWith("Killed"));
        GridKt._selectRow(history, 0);
        MockVaadin.clientRoundtrip();
        List<Component> result = LocatorJ._get(Component.class, spec -> spec.withId("job-output-panel-result")).getChildren().toList();
        // In the result area, the first child is hidden for a killed run, and the second shows who
        // killed it, the logged-in user.
        assertFalse(result.get(0).isVisible());
        assertEquals("admin", ((TextField) result.get(1)).getValue());
    }

    @Test
    void altTurnsStartIntoAForcedStartThatRunsABypassedJob() throws Exception
    {
        // With BYPASS mode, Start completes a run without executing the command, which is why the
        // first run has no output.
        Name name = create("/web/run/bypassed", "/bin/echo ran", Job.Mode.BYPASS);
        select(name);

        ButtonKt._click(control(0));
        Status bypassed = await(name, Status::isInactive);
        assertFalse(bypassed.hasOutput(), bypassed.toString());

        // Reports Alt held down to the desktop, which switches Start into a forced start and shows
        // the fast_forward icon.
        LocatorJ._get(DesktopView.class).modifiersChanged(true, false, false);
        Button start = control(0);
        assertEquals("fast_forward", start.getIcon().getElement().getText());
        // The event is fired directly so that its Alt flag is set. The arguments are: from the
        // client, zero coordinates, one click, button 0, and only the alt modifier true.
        ComponentUtil.fireEvent(start, new ClickEvent<>(start, true, 0, 0, 0, 0, 1, 0, false, false, true, false));
        // The forced run must be newer than the bypassed one; its output shows that the command
        // really ran this time.
        Status ran = await(name, s -> s.isInactive() && s.getTimestamp() > bypassed.getTimestamp());
        assertEquals(Status.Result.SUCCESS, ran.getResult(), ran.toString());
        assertTrue(ran.hasOutput(), ran.toString());
    }

    @Test
    void aJobDisabledThenEnabledShowsStartWhileItsStateIsStillDisabled() throws Exception
    {
        Name name = create("/web/run/reenabled", "/bin/echo ran", Job.Mode.ENABLED);
        assertTrue(connection().sendReceive(new JobControl(name, Job.Action.START)).getResult().wasSuccess());
        await(name, Status::isInactive);
        // Disabling is a mode change sent as JobControl, and the await waits until the status
        // state reflects it.
        assertTrue(connection().sendReceive(new JobControl(name, Job.Mode.DISABLED)).getResult().wasSuccess());
        await(name, s -> s.getState() == Status.State.DISABLED);
        select(name);
        // Start is hidden while the job is disabled.
        assertFalse(control(0).isVisible());

        // After re-enabling, Start appears even though the latest status still has state DISABLED.
        // The button follows the job's mode, not the last status.
        assertTrue(connection().sendReceive(new JobControl(name, Job.Mode.ENABLED)).getResult().wasSuccess());
        waitUntil(() -> control(0).isVisible());
        assertEquals(Status.State.DISABLED, status(name).getState());
    }

    private static void key(TextField input, Key key)
    {
        // Fires the key as a shortcut on the field, then runs a roundtrip so the terminal handles
        // it.
        ShortcutsKt._fireShortcut(input, key);
        MockVaadin.clientRoundtrip();
    }

    private static void enter(TextField input, String text)
    {
        // Setting the value and then pressing Enter submits a terminal command as typing would.
        input.setValue(text);
        key(input, Key.ENTER);
    }

    @Test
    void theTerminalShowsACommandsOutputAndRecallsItsHistory() throws Exception
    {
        // DISABLED keeps the job from running; the terminal only shows it.
        Name name = create("/web/terminal/shown", "/bin/echo shown", Job.Mode.DISABLED);
        select(name);
        showTab("terminal-panel-tab");
        TextField input = LocatorJ._get(TextField.class, spec -> spec.withId("terminal-panel-input"));
        Text output = LocatorJ._get(Text.class, spec -> spec.withId("terminal-panel-output"));

        // Sets the current group so that the dropped job is named relative to /web/terminal.
        enter(input, "group set /web/terminal");
        // Dragging the Job panel's name onto the terminal shows the job, named within the current group.
        TextField jobName = LocatorJ._find(LocatorJ._get(JobPanel.class), TextField.class).stream()
            .filter(field -> field.getValue().equals(name.toString())).findFirst().orElseThrow();
        // Drag start, drop and drag end are fired in the order a browser sends them; the drop
        // enters "job show shown" as a command.
        ComponentUtil.fireEvent(jobName, new DragStartEvent<>(jobName, true));
        ComponentUtil.fireEvent(input, new DropEvent<>(input, true, "move"));
        ComponentUtil.fireEvent(jobName, new DragEndEvent<>(jobName, true, "move"));
        MockVaadin.clientRoundtrip();
        String text = output.getElement().getTextRecursively();
        assertTrue(text.contains("/bin/echo shown"), text);

        // The history now holds "group set /web/terminal" and then "job show shown". Two steps up
        // reach the first entry, and one step down returns to the second.
        key(input, Key.ARROW_UP);
        key(input, Key.ARROW_UP);
        assertEquals("group set /web/terminal", input.getValue());
        key(input, Key.ARROW_DOWN);
        assertEquals("job show shown", input.getValue());

        // "!-2" reruns the command two back, the group set, which prints the current group a
        // second time. The split therefore gives three pieces.
        enter(input, "!-2");
        enter(input, "job show none");
        text = output.getElement().getTextRecursively();
        assertEquals(3, text.split("Current group /web/terminal", -1).length, text);
        // An unknown job is reported as an output child styled bc-error.
        assertTrue(output.getChildren().anyMatch(c -> c.getElement().getClassList().contains("bc-error")
            && c.getElement().getTextRecursively().contains("No job /web/terminal/none")), text);

        enter(input, "clear");
        assertEquals("", output.getElement().getTextRecursively());
    }

    /** The scripts the job flow has sent to the browser since the last call. */
    private static String scripts()
    {
        // Dumping drains the queue, so each call returns only the scripts queued since the
        // previous call. Calls whose result is ignored just discard older scripts.
        return UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream()
            .map(i -> i.getInvocation().getExpression()).collect(Collectors.joining("\n"));
    }

    private static JsonArray argument(String scripts, String function)
    {
        // Captures the first bracketed array argument of the named call, up to the first "]"
        // followed by a comma or a closing parenthesis. For example, createNetwork([{...}], x)
        // gives [{...}].
        Matcher matcher = Pattern.compile(function + "\\((\\[.*?\\])[,)]").matcher(scripts);
        assertTrue(matcher.find(), scripts);
        return JsonParser.parseString(matcher.group(1)).getAsJsonArray();
    }

    @Test
    void theJobFlowLaysOutTwoJobsAndTheEventBetweenThemWithTheirLastRuntime() throws Exception
    {
        Name first = create("/web/flow/first", "/bin/echo first", Job.Mode.ENABLED);
        // The second job runs when the first ends with SUCCESS, so waiting on the second covers
        // both runs.
        Name second = create("/web/flow/second", "/bin/echo second", Job.Mode.ENABLED,
            new Condition(Condition.Type.ANY, first, null, Status.Result.SUCCESS, null));
        assertTrue(connection().sendReceive(new JobControl(first, Job.Action.START)).getResult().wasSuccess());
        await(second, Status::isInactive);
        showTab("job-flow-panel-tab");
        // Discards the scripts queued by showing the tab.
        scripts();
        MenuBar actions = LocatorJ._get(MenuBar.class, spec -> spec.withId("job-flow-panel-actions"));
        List<MenuItem> items = actions.getItems();

        select(second);
        scripts();
        // The first menu item draws the network of the selected job, queuing createNetwork with
        // one node per job.
        ContextMenuKt._click(actions, items.get(0));
        MockVaadin.clientRoundtrip();
        JsonArray nodes = argument(scripts(), "createNetwork");
        assertEquals(2, nodes.size());
        JobFlowElk flow = LocatorJ._get(JobFlowElk.class);
        elemental.json.JsonArray created = Json.createArray();
        for (JsonElement node : nodes)
        {
            // Each node's title carries its last runtime, and each node has a runtimeScale.
            assertTrue(node.getAsJsonObject().get("title").getAsString().contains("Runtime: "), node.toString());
            assertTrue(node.getAsJsonObject().has("runtimeScale"), node.toString());
            JsonObject size = Json.createObject();
            size.put("id", node.getAsJsonObject().get("id").getAsString());
            size.put("width", 100);
            // The reply a browser would send after drawing the nodes: each node's id with a
            // measured size of 100 by 30. Sent as a "node" event with a "created" list, it lets
            // the server lay out the network.
            size.put("height", 30);
            created.set(created.length(), size);
        }
        JsonObject event = Json.createObject();
        event.put("created", created);
        flow.handleEvent("node", event);
        MockVaadin.clientRoundtrip();

        String layout = scripts();
        JsonArray laidOut = argument(layout, "layoutNetwork");
        // The second array argument of layoutNetwork is the list of edges.
        Matcher edgeArgument = Pattern.compile("layoutNetwork\\(\\[.*?\\], (\\[.*?\\])\\)").matcher(layout);
        assertTrue(edgeArgument.find(), layout);
        JsonArray edges = JsonParser.parseString(edgeArgument.group(1)).getAsJsonArray();
        assertEquals(1, edges.size(), layout);
        assertEquals(first.toString(), edges.get(0).getAsJsonObject().get("source").getAsString());
        assertEquals(second.toString(), edges.get(0).getAsJsonObject().get("target").getAsString());
        // The single edge runs from the first job to the second; its path is SVG path data
        // starting with a move command, and it carries an arrow.
        assertTrue(edges.get(0).getAsJsonObject().get("path").getAsString().startsWith("M "), layout);
        assertTrue(edges.get(0).getAsJsonObject().has("arrow"), layout);
        double[] y = new double[2];
        // Nodes are matched by name, so y[0] is the first job's and y[1] the second's. The
        // upstream job is laid out above the downstream one.
        for (JsonElement node : laidOut)
            y[node.getAsJsonObject().get("name").getAsString().equals(first.toString()) ? 0 : 1] = node.getAsJsonObject().get("y").getAsDouble();
        assertTrue(y[0] < y[1], layout);

        event = Json.createObject();
        event.put("stale", true);
        // After the browser reports the network as stale, the third menu item redraws it with both
        // nodes.
        flow.handleEvent("network", event);
        ContextMenuKt._click(actions, items.get(2));
        MockVaadin.clientRoundtrip();
        assertEquals(2, argument(scripts(), "createNetwork").size());
        event = Json.createObject();
        event.put("resized", true);
        // After the viewport is reported resized, the fourth menu item resets it and then disables
        // itself.
        flow.handleEvent("viewport", event);
        ContextMenuKt._click(actions, items.get(3));
        MockVaadin.clientRoundtrip();
        assertTrue(scripts().contains(".resetViewport();"));
        assertFalse(items.get(3).isEnabled());
    }
}
