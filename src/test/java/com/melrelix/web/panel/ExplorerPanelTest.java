/*
 * Drives the Jobs/Calendars explorer in a mocked Vaadin UI while a server started once for the
 * class holds the cluster data. Each test writes jobs, calendars or properties through the
 * server's connection as another client would, then polls with await until the tree shows the
 * change. The locator helpers find tree nodes by their text and menu actions by aria-label. Each
 * click helper ends with a client roundtrip, so the UI's queued work has run before the next
 * lookup or assertion. All tests share one server, so each works under its own group names to keep
 * their tree nodes apart.
 */
package com.melrelix.web.panel;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.hazelcast.core.HazelcastInstance;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.Response;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.server.DataManager;
import com.melrelix.server.ServerProcess;
import com.melrelix.web.DesktopTestSupport;
import com.melrelix.web.component.ConfirmDialog;
import com.melrelix.web.component.NameTree;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Jobs/Calendars panel: the name tree following the cluster, and its Add, Duplicate and
 * Delete actions. Its helpers drive the tree and the panels' forms for the other panel tests.
 */
class ExplorerPanelTest extends DesktopTestSupport
{
    /**
     * Runs once for the whole class, so every test sees the data left by the others.
     */
    @BeforeAll
    static void startServer() throws Exception
    {
        start(false);
    }

    /**
     * The cluster view used to check what the server actually stored, apart from what the UI
     * shows.
     */
    static HazelcastInstance hazelcast()
    {
        return connection().getHazelcast();
    }

    /** Sends a command through the server, as another client would. */
    static void send(Message<?> message)
    {
        // Fails with the response text on any unsuccessful result, so a later await never waits on
        // a command the server refused.
        Response response = connection().sendReceive(message);
        assertTrue(response.getResult().wasSuccess(), response.toString());
    }

    /** Waits, running the UI's queued work, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // ServerProcess.waitFor polls for up to 20 000 ms. Each poll first runs a roundtrip so
        // cluster updates pushed to the UI are applied before the condition is read. A timeout
        // fails the assertion.
        assertTrue(ServerProcess.waitFor(() -> {
            MockVaadin.clientRoundtrip();
            return condition.getAsBoolean();
        }, 20_000));
    }

    /** The clickable item of the tree's node with this label, or null while the tree does not show it. */
    static Span item(String label)
    {
        // The label's text sits in an inner Span whose parent Span is the clickable item. Text
        // spans with any other parent are skipped, and when a label appears twice the first one
        // found wins.
        return LocatorJ._find(LocatorJ._get(NameTree.class), Span.class, spec -> spec.withText(label)).stream()
            .map(span -> span.getParent().orElse(null))
            .filter(parent -> parent instanceof Span)
            .map(parent -> (Span) parent)
            .findFirst().orElse(null);
    }

    static void select(String label)
    {
        // The roundtrip lets the explorer apply the selection and bring its panel forward before
        // the caller looks for it.
        ButtonKt._click(item(label));
        MockVaadin.clientRoundtrip();
    }

    /** Opens a group by a click on its arrow. */
    static void expand(String label)
    {
        // The arrow is the first child of the node that holds the item; orElseThrow fails the test
        // when the label has no such node.
        ButtonKt._click((Span) item(label).getParent().orElseThrow().getChildren().findFirst().orElseThrow());
        MockVaadin.clientRoundtrip();
    }

    /** The explorer's action (Add and its items, Duplicate, Delete) with this aria-label. */
    static MenuItem action(String label)
    {
        // Top-level items and one level of submenu items are gathered, since Add's choices live in
        // its submenu; orElseThrow fails when no item carries the label.
        MenuBar bar = LocatorJ._get(MenuBar.class, spec -> spec.withId("explorer-panel-actions"));
        List<MenuItem> items = new ArrayList<>(bar.getItems());
        bar.getItems().forEach(item -> items.addAll(item.getSubMenu().getItems()));
        return items.stream().filter(item -> label.equals(item.getElement().getAttribute("aria-label"))).findFirst().orElseThrow();
    }

    static void act(String label)
    {
        // The click goes through the bar located by id, with the item picked by action(label).
        ContextMenuKt._click(LocatorJ._get(MenuBar.class, spec -> spec.withId("explorer-panel-actions")), action(label));
        MockVaadin.clientRoundtrip();
    }

    static void click(Component parent, String button)
    {
        // Only buttons inside parent are searched; LocatorJ._get fails unless exactly one has that
        // text.
        ButtonKt._click(LocatorJ._get(parent, Button.class, spec -> spec.withText(button)));
        MockVaadin.clientRoundtrip();
    }

    /** Answers the open dialog. */
    static void answer(String button)
    {
        // Searches the whole UI, so the dialog's button text must match no other button on screen.
        ButtonKt._click(LocatorJ._get(Button.class, spec -> spec.withText(button)));
        MockVaadin.clientRoundtrip();
    }

    /** The field of the form item with this label. */
    static <T extends Component> T field(Component panel, String label, Class<T> type)
    {
        // Matches the one FormItem having a Label child with exactly this text, then the single
        // component of the requested type inside it.
        FormPanel<?>.FormItem item = LocatorJ._get(panel, FormPanel.FormItem.class, spec -> spec.withPredicate(
            formItem -> formItem.getChildren().anyMatch(child -> child instanceof Label && label.equals(((Label) child).getText()))));
        return LocatorJ._get(item, type);
    }

    @Test
    void theTreeShowsJobsMadeElsewhereAndDeletesADisabledOneOnConfirm() throws Exception
    {
        // Created disabled so that Delete is allowed for it, while hourly, left in its default
        // mode, keeps Delete disabled.
        Name nightly = Name.parse("/explorer/nightly");
        send(new JobCommand(new TriggerJob(nightly).setMode(Job.Mode.DISABLED), JobCommand.Action.CREATE));
        send(new JobCommand(new TriggerJob(Name.parse("/explorer/hourly")), JobCommand.Action.CREATE));
        // The group node appears once the cluster update reaches the UI; its children show only
        // after expand.
        await(() -> item("explorer") != null);
        expand("explorer");
        assertNotNull(item("hourly"));

        select("hourly");
        assertFalse(action("Delete").isEnabled());
        select("nightly");
        act("Delete");
        // Cancelling must leave the job stored, as the next assertion checks.
        answer("or cancel");
        assertNotNull(DataManager.getInstance(hazelcast()).getJob(nightly));
        act("Delete");
        answer("Confirm");

        assertNull(DataManager.getInstance(hazelcast()).getJob(nightly));
        await(() -> item("nightly") == null);
        // With the selected job gone, the explorer's current name is the remaining hourly job.
        assertEquals(Name.parse("/explorer/hourly"), LocatorJ._get(ExplorerPanel.class).getName());
        // Deleting the last job empties the group, so the group node itself leaves the tree.
        send(new JobCommand(Name.parse("/explorer/hourly"), JobCommand.Action.DELETE));
        await(() -> item("explorer") == null);
    }

    @Test
    void aDialogWithAPromptHandsBackTheTypedInputOnConfirm()
    {
        // An empty message with a prompt makes the dialog show a text field, and Confirm stays
        // disabled while that field is empty.
        ConfirmDialog dialog = new ConfirmDialog("Rename", "", "New name");
        dialog.open();
        MockVaadin.clientRoundtrip();
        Button confirm = LocatorJ._get(dialog, Button.class, spec -> spec.withText("Confirm"));
        assertFalse(confirm.isEnabled());
        LocatorJ._get(dialog, TextField.class).setValue("renamed");
        assertTrue(confirm.isEnabled());
        ButtonKt._click(confirm);
        MockVaadin.clientRoundtrip();
        assertTrue(dialog.isConfirmed());
        assertEquals("renamed", dialog.getInput());
    }

    @Test
    void addOpensTheEditorOnANewNameInTheSelectedGroup() throws Exception
    {
        // This job only gives the adding group a node to select.
        send(new JobCommand(new TriggerJob(Name.parse("/adding/job")), JobCommand.Action.CREATE));
        // A group with properties: selecting it brings the Properties editor forward, Add › Job the Job editor.
        send(new PropertyCommand(Name.parse("/configured"), List.of(new Property("colour", "red")), PropertyCommand.Action.REPLACE));
        await(() -> item("adding") != null && item("configured") != null);
        // Selecting a group with properties brings the Properties editor forward, as the next
        // lookup requires.
        select("configured");
        LocatorJ._get(PropertiesPanel.class);
        act("Add job");
        LocatorJ._assertNone(PropertiesPanel.class);
        // The new job's name starts as the selected group's path with a trailing slash, here
        // /configured/.
        assertEquals("/configured/", field(LocatorJ._get(JobPanel.class), "Name", TextField.class).getValue());

        select("adding");
        act("Add job");
        JobPanel jobPanel = LocatorJ._get(JobPanel.class);
        assertEquals("/adding/", field(jobPanel, "Name", TextField.class).getValue());
        LocatorJ._get(jobPanel, Button.class, spec -> spec.withText("Save"));
        act("Add calendar");
        CalendarPanel calendarPanel = LocatorJ._get(CalendarPanel.class);
        assertEquals("/adding/", field(calendarPanel, "Name", TextField.class).getValue());
        LocatorJ._get(calendarPanel, Button.class, spec -> spec.withText("Save"));
        act("Add properties");
        PropertiesPanel propertiesPanel = LocatorJ._get(PropertiesPanel.class);
        // The Properties editor's Group field holds the group path without the trailing slash.
        assertEquals("/adding", field(propertiesPanel, "Group", TextField.class).getValue());
        LocatorJ._get(propertiesPanel, Button.class, spec -> spec.withText("Save"));
    }

    @Test
    void aRenamedJobStandsInItsOwnGroup() throws Exception
    {
        send(new JobCommand(new TriggerJob(Name.parse("/renaming/hello")).setMode(Job.Mode.DISABLED), JobCommand.Action.CREATE));
        // A calendar in renaming2 gives a second group that sorts right after renaming, so the
        // rename's position can be checked between them.
        send(new CalendarCommand(new Calendar(Name.parse("/renaming2/holidays"), ""), CalendarCommand.Action.CREATE));
        await(() -> item("renaming") != null && item("renaming2") != null);
        expand("renaming2");
        expand("renaming");
        select("hello");

        JobPanel panel = LocatorJ._get(JobPanel.class);
        Tabs views = LocatorJ._get(panel, Tabs.class);
        // Edit is looked for after the Details tab is selected.
        views.setSelectedTab(LocatorJ._get(views, Tab.class, spec -> spec.withPredicate(tab -> "Details".equals(tab.getLabel()))));
        MockVaadin.clientRoundtrip();
        click(panel, "Edit");
        field(panel, "Name", TextField.class).setValue("/renaming/hello2");
        click(panel, "Save");
        await(() -> item("hello2") != null && item("hello") == null);
        // The tree's nodes, in order: each group is followed by its own names.
        List<Component> nodes = LocatorJ._get(NameTree.class).getChildren().toList();
        // The tree's children are a flat list, so hello2 must sit right after renaming and right
        // before renaming2.
        int at = nodes.indexOf(item("hello2").getParent().orElseThrow());
        assertEquals(at - 1, nodes.indexOf(item("renaming").getParent().orElseThrow()));
        assertEquals(at + 1, nodes.indexOf(item("renaming2").getParent().orElseThrow()));
    }

    @Test
    void duplicateCopiesACalendarAndDeleteRemovesTheUnusedCopyAndAGroupsProperties() throws Exception
    {
        Name group = Name.parse("/copies");
        Calendar calendar = new Calendar(Name.parse("/copies/weekdays"), "Weekdays");
        calendar.addInclusiveCalendar(ICalendarData.WEEKDAY.getURI());
        send(new CalendarCommand(calendar, CalendarCommand.Action.CREATE));
        send(new PropertyCommand(group, List.of(new Property("colour", "blue")), PropertyCommand.Action.REPLACE));
        await(() -> item("copies") != null);
        expand("copies");

        select("weekdays");
        // Duplicate stores the copy under the original name plus _copy, keeping its inclusive
        // calendars.
        act("Duplicate");
        Name copy = Name.parse("/copies/weekdays_copy");
        assertEquals(List.of(ICalendarData.WEEKDAY.getURI()), DataManager.getInstance(hazelcast()).getCalendar(copy).getInclusiveCalendars());
        // Delete is polled until enabled, since it depends on the copy showing in the tree as an
        // unused calendar.
        await(() -> item("weekdays_copy") != null && action("Delete").isEnabled());
        assertEquals(copy, LocatorJ._get(ExplorerPanel.class).getName());
        act("Delete");
        answer("Confirm");
        assertNull(DataManager.getInstance(hazelcast()).getCalendar(copy));

        // Deleting a group with no jobs left removes its entry from the property map.
        select("copies");
        act("Delete");
        answer("Confirm");
        assertNull(Hazelcast.getPropertyMap(hazelcast()).get(group));
    }
}
