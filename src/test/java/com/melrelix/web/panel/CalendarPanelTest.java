/*
 * Exercises the Calendar panel and the group settings of the Properties panel through the mocked
 * desktop, with one server and no agent for the class. Each test creates a disabled trigger job
 * under a group so that the group shows in the explorer, selects the group, opens an editor from
 * an action, fills its fields and saves. It then checks what reached the cluster through
 * DataManager, the Hazelcast maps and the job mode map. The sending, waiting, selecting, clicking
 * and dialog answering come from helpers imported from ExplorerPanelTest.
 */
package com.melrelix.web.panel;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ElementUtilsKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.server.DataManager;
import com.melrelix.web.DesktopTestSupport;
import com.melrelix.web.component.GroupConfirmField;
import com.melrelix.web.component.GroupModeField;
import com.melrelix.web.component.ICalendarField;
import com.melrelix.web.component.ICalendarsField;
import com.melrelix.web.component.IndeterminateCheckbox;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.dom.DomEvent;

import elemental.json.Json;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melrelix.web.panel.ExplorerPanelTest.act;
import static com.melrelix.web.panel.ExplorerPanelTest.action;
import static com.melrelix.web.panel.ExplorerPanelTest.answer;
import static com.melrelix.web.panel.ExplorerPanelTest.await;
import static com.melrelix.web.panel.ExplorerPanelTest.click;
import static com.melrelix.web.panel.ExplorerPanelTest.field;
import static com.melrelix.web.panel.ExplorerPanelTest.hazelcast;
import static com.melrelix.web.panel.ExplorerPanelTest.item;
import static com.melrelix.web.panel.ExplorerPanelTest.select;
import static com.melrelix.web.panel.ExplorerPanelTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Calendar panel, and the Properties panel's job settings, against a server.
 */
class CalendarPanelTest extends DesktopTestSupport
{
    /**
     * A minimal iCalendar with a calendar name and one all-day event; written to a temporary file,
     * it serves as a file source, and its X-WR-CALNAME is the name the iCalendar map must report.
     */
    private static final String HOLIDAYS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//Holidays//EN\r\nX-WR-CALNAME:Holidays\r\n"
        + "BEGIN:VEVENT\r\nUID:h1@test\r\nDTSTAMP:20000101T000000Z\r\nDTSTART;VALUE=DATE:20301225\r\nDTEND;VALUE=DATE:20301226\r\nEND:VEVENT\r\n"
        + "END:VCALENDAR\r\n";

    @BeforeAll
    static void startServer() throws Exception
    {
        // No agent is started, since every job here is disabled and nothing runs.
        start(false);
    }

    /** Selects the group (made by a job in it) and opens the editor from Add. */
    private static <T extends FormPanel<?>> T add(String group, String action, Class<T> panel) throws Exception
    {
        // The job is disabled so it never runs; it exists only so the group appears, and await
        // waits for its item before selecting it.
        send(new JobCommand(new TriggerJob(Name.parse("/" + group + "/job")).setMode(Job.Mode.DISABLED), JobCommand.Action.CREATE));
        await(() -> item(group) != null);
        select(group);
        // After the action, _get requires exactly one open panel of the requested class, which is
        // returned for the fields.
        act(action);
        return LocatorJ._get(panel);
    }

    @Test
    void aCalendarOfABuiltInAndAFileICalendarIsSavedRefreshedShownInUseAndDeletedWhenUnused() throws Exception
    {
        // A real file URI gives the server a source that is not built in, to load and refresh.
        Path ics = Files.createTempFile("holidays", ".ics");
        Files.writeString(ics, HOLIDAYS);
        URI file = ics.toUri();
        Name name = Name.parse("/calendars/workdays");
        CalendarPanel panel = add("calendars", "Add calendar", CalendarPanel.class);

        LocatorJ._setValue(field(panel, "Name", TextField.class), name.toString());
        // Includes takes the built-in weekday calendar and Excludes the file, so both kinds of
        // source are saved.
        LocatorJ._setValue(field(panel, "Includes", ICalendarsField.class), List.of(ICalendarData.WEEKDAY.getURI()));
        LocatorJ._setValue(field(panel, "Excludes", ICalendarsField.class), List.of(file));
        click(panel, "Save");

        Calendar saved = DataManager.getInstance(hazelcast()).getCalendar(name);
        assertEquals(List.of(ICalendarData.WEEKDAY.getURI()), saved.getInclusiveCalendars());
        assertEquals(List.of(file), saved.getExclusiveCalendars());
        // The file has been loaded into the iCalendar map under its URI, with the name Holidays
        // taken from its X-WR-CALNAME line.
        assertEquals("Holidays", Hazelcast.getICalendarMap(hazelcast()).get(file).getName());

        Job job = new TriggerJob(Name.parse("/calendars/job")).setMode(Job.Mode.DISABLED);
        // Updating the job to use the calendar puts the calendar in use, which the panel then
        // shows and which disables Delete.
        send(new JobCommand(job.setCalendar(name), JobCommand.Action.UPDATE));
        // The last refresh time is noted so the wait below can tell that a new refresh happened.
        long refreshed = Hazelcast.getICalendarMap(hazelcast()).get(file).getLastRefreshed();
        Tabs views = LocatorJ._get(panel, Tabs.class);
        views.setSelectedTab(LocatorJ._get(views, Tab.class, spec -> spec.withPredicate(tab -> "Status".equals(tab.getLabel()))));
        MockVaadin.clientRoundtrip();
        // The refresh control is the only button in the panel with an icon and no text; clicking
        // it must raise the file's last refreshed time.
        ButtonKt._click(LocatorJ._get(panel, Button.class, spec -> spec.withPredicate(button -> button.getText().isEmpty() && button.getIcon() != null)));
        await(() -> Hazelcast.getICalendarMap(hazelcast()).get(file).getLastRefreshed() > refreshed);
        assertTrue(field(panel, "In use", Checkbox.class).getValue());
        assertFalse(field(panel, "Refreshed", TextField.class).getValue().isEmpty());
        // A new calendar opened over the one in use takes a name.
        act("Add calendar");
        assertFalse(field(panel, "Name", TextField.class).isReadOnly());
        select("workdays");
        // While a job uses the calendar, Delete is disabled.
        assertFalse(action("Delete").isEnabled());

        // Clearing the job's calendar frees it, and selecting it again shows Delete for a calendar
        // that is no longer in use.
        send(new JobCommand(job.setCalendar(null), JobCommand.Action.UPDATE));
        select("workdays");
        act("Delete");
        answer("Confirm");
        // After the confirmation the calendar is gone from DataManager.
        assertNull(DataManager.getInstance(hazelcast()).getCalendar(name));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void anICalendarBothIncludedAndExcludedCannotBeSaved() throws Exception
    {
        // A group of its own keeps this calendar apart from the other tests' calendars.
        CalendarPanel panel = add("twice", "Add calendar", CalendarPanel.class);

        LocatorJ._setValue(field(panel, "Name", TextField.class), "/twice/days");
        LocatorJ._setValue(field(panel, "Includes", ICalendarsField.class), List.of(ICalendarData.WEEKDAY.getURI()));
        LocatorJ._setValue(field(panel, "Excludes", ICalendarsField.class), List.of(ICalendarData.WEEKDAY.getURI()));

        // The same URI in both lists disables Save and puts the duplicate error on the Excludes
        // field.
        assertFalse(LocatorJ._get(panel, Button.class, spec -> spec.withText("Save")).isEnabled());
        assertEquals("One or more duplicate includes/excludes", field(panel, "Excludes", ICalendarsField.class).getError());

        // A source typed over one that does not load, but that is no URI at all, is refused with the reason.
        ICalendarsField includes = field(panel, "Includes", ICalendarsField.class);
        // A file URI that does not exist prepares the entry; the text typed over it below is what
        // gets refused.
        LocatorJ._setValue(includes, List.of(URI.create("file:/nonexistent/holidays.ics")));
        ICalendarField source = includes.getEntries().get(0).getField();
        // The raw ComboBox is needed because the value is typed in as custom text, not chosen from
        // its items.
        ComboBox typed = LocatorJ._get(source, ComboBox.class);
        assertTrue(typed.isAllowCustomValue());
        // Fires the event the browser sends for typed text; true marks it as coming from the
        // client.
        ComponentUtil.fireEvent(typed, new ComboBoxBase.CustomValueSetEvent(typed, true, "not a uri"));
        MockVaadin.clientRoundtrip();
        assertTrue(source.isInvalid());
        // The error message quotes the refused text, so the user sees what could not be read.
        assertTrue(source.getErrorMessage().contains("not a uri"), source.getErrorMessage());
    }

    @Test
    void aGroupsJobModeAndConfirmationAreSavedAsItsPropertiesAndCleared() throws Exception
    {
        Name group = Name.parse("/modes");
        PropertiesPanel panel = add("modes", "Add properties", PropertiesPanel.class);

        // The mode is set through the radio button group inside the group mode field.
        LocatorJ._setValue(LocatorJ._get(field(panel, "Job mode", GroupModeField.class), RadioButtonGroup.class), Job.Mode.BYPASS);
        GroupConfirmField confirm = field(panel, "Job confirm", GroupConfirmField.class);
        // Setting the indeterminate checkbox to true turns confirmation on for the group.
        LocatorJ._setValue(LocatorJ._get(confirm, IndeterminateCheckbox.class), true);
        // The browser's vaadin-custom-field tells of a change in its fields with a change event.
        ElementUtilsKt._fireDomEvent(confirm.getElement(), new DomEvent(confirm.getElement(), "change", Json.createObject()));
        MockVaadin.clientRoundtrip();
        click(panel, "Save");

        // The group's properties become a name-to-value map; mode and confirm are stored under
        // names that start with a colon.
        Map<String, String> values = Hazelcast.getPropertyMap(hazelcast()).get(group).getValues().stream()
            .collect(Collectors.toMap(Property::getName, Property::getValue));
        assertEquals("bypass", values.get(":job-mode"));
        assertEquals("enabled", values.get(":job-confirm"));
        // The job mode map keeps the mode's constant name for the group, here BYPASS.
        assertEquals("BYPASS", JobModeValidator.getModeMap(hazelcast()).get(group));

        // Clearing goes through Edit, the field's clear button and Save, after which both the mode
        // map entry and the :job-mode property are gone.
        click(panel, "Edit");
        click(field(panel, "Job mode", GroupModeField.class), "clear");
        click(panel, "Save");
        assertNull(JobModeValidator.getModeMap(hazelcast()).get(group));
        assertTrue(Hazelcast.getPropertyMap(hazelcast()).get(group).getValues().stream().noneMatch(property -> property.getName().equals(":job-mode")));
    }
}
