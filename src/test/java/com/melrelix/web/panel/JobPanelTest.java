/*
 * Drives the Job panel in a mocked Vaadin UI and checks what the cluster stores after each Save.
 * The panel's private fields are reached by reflection and set through type, which fires a change
 * marked as coming from the client, so the panel's listeners react as they do to user input.
 * newJob starts a fresh job in the panel found in the UI, and job polls the cluster through
 * DataManager until the saved name appears. Schedule rows are filled through each row's editor:
 * first its type, then that type's editor value. The validation checks look at the Save button's
 * state, the fields' error messages and the absence of the job in the cluster.
 */
package com.melrelix.web.panel;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.HasValueUtilsKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.melrelix.core.City;
import com.melrelix.core.Day;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.Time;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.DateSchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.core.schedule.SolarSchedule;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.server.DataManager;
import com.melrelix.server.ServerProcess;
import com.melrelix.web.DesktopTestSupport;
import com.melrelix.web.component.BaseField;
import com.melrelix.web.component.EventsField;
import com.melrelix.web.component.JobModeField;
import com.melrelix.web.component.ListField;
import com.melrelix.web.component.PropertiesField;
import com.melrelix.web.component.PropertyField;
import com.melrelix.web.component.SchedulesField;
import com.melrelix.web.data.EventBean;
import com.melrelix.web.data.JobBean;
import com.melrelix.web.data.PropertyBean;
import com.melrelix.web.data.ScheduleBean;
import com.melrelix.web.validator.JDBCURIValidator;
import com.melrelix.web.validator.ModalValidator;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.time.LocalTime;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Job panel edits jobs as the desktop joins it: a new job opened with createName (what the
 * explorer's Add › Job leads to), the fields, the form's Save button; each job is then read back
 * from the cluster.
 */
class JobPanelTest extends DesktopTestSupport
{
    /**
     * Looked up by zone ID in TimeUtils.timeZones; the saved job's time zone is checked against
     * the same ID.
     */
    private static final TimeZone PARIS = TimeUtils.timeZones.get("Europe/Paris");

    @BeforeAll
    static void startServer() throws Exception
    {
        start(false);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name)
    {
        try
        {
            // getDeclaredField finds only fields declared on the owner's own class, not on its
            // superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            // Any reflective failure fails the test, so callers need not handle checked
            // exceptions. The cast is unchecked, so a wrong T fails where the caller uses the
            // value.
            throw new AssertionError(e);
        }
    }

    /** Sets a value as the browser does: the change comes from the client. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <V> void type(HasValue<?, V> component, V value)
    {
        // setValue alone is a server-side change; _fireValueChange with true then sends an event
        // flagged as from the client, and the roundtrip runs the work it triggers.
        component.setValue(value);
        HasValueUtilsKt._fireValueChange((AbstractField) component, true);
        MockVaadin.clientRoundtrip();
    }

    private static void set(JobPanel panel, String field, Object value)
    {
        // The field is found by its private name, so a renamed field fails the test with the
        // reflection error.
        type(field(panel, field), value);
    }

    /** Fills the blank last row of a list field, as typing into it does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addRow(ListField<?, ?> list, Object value)
    {
        // The raw cast lets any value through; a value of the wrong type fails inside the field.
        type((BaseField) list.getNewEntry().getField(), value);
    }

    /**
     * Picks the schedule type in the blank last row's editor, then fills that type's editor: its
     * fields push the editor's value as the user's edits do.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addSchedule(SchedulesField schedules, ScheduleBean schedule)
    {
        // editorField is the row's inner editor; its typeField picks the schedule type, and
        // typeEditor maps each type to the editor shown for it.
        Object editor = field(schedules.getNewEntry().getField(), "editorField");
        type(field(editor, "typeField"), schedule.getType());
        AbstractField typeEditor = (AbstractField) ((java.util.Map) field(editor, "typeEditor")).get(schedule.getType());
        typeEditor.setValue(schedule);
        // A change event flagged as from the client, with a null old value, makes the type editor
        // push its value up to the row as a user edit would.
        ComponentUtil.fireEvent(typeEditor, new AbstractField.ComponentValueChangeEvent(typeEditor, typeEditor, null, true));
        MockVaadin.clientRoundtrip();
    }

    private static JobPanel jobPanel()
    {
        return LocatorJ._get(JobPanel.class);
    }

    private static Button button(JobPanel panel, String text)
    {
        return LocatorJ._get(panel, Button.class, spec -> spec.withText(text));
    }

    private static void save(JobPanel panel)
    {
        // Asserting enabled first fails with a clear message when validation blocks the save,
        // instead of a click that saves nothing.
        Button save = button(panel, "Save");
        assertTrue(save.isEnabled(), "Save enabled");
        ButtonKt._click(save);
        MockVaadin.clientRoundtrip();
    }

    private static Job job(String name) throws InterruptedException
    {
        Name key = Name.parse(name);
        // The wait's result is ignored: after 10 000 ms without the job, get returns null and the
        // caller's cast or assertion fails.
        ServerProcess.waitFor(() -> DataManager.getInstance(connection().getHazelcast()).getJobs().containsKey(key), 10_000);
        return DataManager.getInstance(connection().getHazelcast()).getJobs().get(key);
    }

    /** A new job in the root group, as the explorer's Add › Job opens it, then the name typed into the job panel. */
    private static JobPanel newJob(String name, Job.Type type)
    {
        JobPanel panel = jobPanel();
        // Opening a new name in the root group resets the panel for a fresh job, the way the
        // explorer's Add › Job does.
        panel.createName(Name.ROOT);
        MockVaadin.clientRoundtrip();
        set(panel, "nameField", name);
        set(panel, "typeField", type);
        return panel;
    }

    @Test
    void eachJobTypeIsSavedWithItsFields() throws Exception
    {
        JobPanel panel = newJob("/web/command", Job.Type.COMMAND);
        set(panel, "descriptionField", "A command");
        // userHostField is a compound field; its user and host parts are typed one after the
        // other.
        type(field(field(panel, "userHostField"), "userField"), "melrelix");
        type(field(field(panel, "userHostField"), "hostField"), "localhost");
        set(panel, "commandField", "echo hello");
        set(panel, "inputField", "one\ntwo");
        set(panel, "outputField", "/tmp/web-command.log");
        set(panel, "timeZoneField", PARIS);
        set(panel, "confirmField", true);
        // The property is typed into the properties list's blank last row.
        addRow((PropertiesField) field(panel, "propertiesField"), new PropertyBean(new Property("GREETING", "hello"), null, false));
        save(panel);

        CommandJob command = (CommandJob) job("/web/command");
        assertEquals("A command", command.getDescription());
        assertEquals("melrelix", command.getUserName());
        assertEquals("localhost", command.getHostName());
        assertEquals("echo hello", command.getCommand().getCommand());
        // The input typed with a newline is stored as one line per list element, here one and two.
        assertEquals(List.of("one", "two"), command.getCommand().getInput());
        // A plain path typed into the output field is stored as a file: URL.
        assertEquals(new URL("file:/tmp/web-command.log"), command.getOutput());
        assertEquals("Europe/Paris", command.getTimeZone().getID());
        Set<String> properties = command.getProperties().stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.toSet());
        assertTrue(properties.contains("GREETING=hello"), properties.toString());
        // Checking confirmField is stored as the property :job-confirm=enabled, next to the typed
        // ones.
        assertTrue(properties.contains(":job-confirm=enabled"), properties.toString());

        panel = newJob("/web/container", Job.Type.CONTAINER);
        set(panel, "imageField", "alpine:3");
        set(panel, "commandField", "ls");
        save(panel);
        ContainerJob container = (ContainerJob) job("/web/container");
        assertEquals("alpine:3", container.getImageName());
        assertEquals("ls", container.getCommand().getCommand());

        panel = newJob("/web/mail", Job.Type.MAIL);
        set(panel, "emailField", "ops@example.com");
        set(panel, "subjectField", "Report");
        set(panel, "messageField", "Done");
        save(panel);
        MailJob mail = (MailJob) job("/web/mail");
        assertEquals(List.of("ops@example.com", "Report", "Done"), List.of(mail.getRecipient(), mail.getSubject(), mail.getMessage()));

        panel = newJob("/web/sql", Job.Type.SQL);
        set(panel, "uriField", "jdbc:postgresql://db.example.com/app");
        set(panel, "sqlField", "select 1");
        save(panel);
        SQLJob sql = (SQLJob) job("/web/sql");
        assertEquals(URI.create("jdbc:postgresql://db.example.com/app"), sql.getUrl());
        assertEquals(List.of("select 1"), sql.getSql());
        // With the user's rights to check, a jdbc URL's host is the one after "jdbc:"; and the
        // check run for a save leaves a validator that waits for its field as it was.
        JDBCURIValidator jdbc = new JDBCURIValidator(null);
        // The validator is given the panel's data and made inactive, while the companion's modal
        // flag is set only for the one check below.
        jdbc.setData(panel.getData());
        jdbc.setActive(false);
        ModalValidator.Companion.setActive(true);
        try
        {
            assertTrue(jdbc.isValid(URI.create("jdbc:postgresql://localhost/app")));
        }
        finally
        {
            // Cleared in finally so a failed assertion cannot leave the companion's flag set for
            // later validations.
            ModalValidator.Companion.clearActive();
        }
        assertFalse(jdbc.getActive());

        panel = newJob("/web/trigger", Job.Type.TRIGGER);
        // Only the number is typed; 5 is stored as a delay of 5 seconds, as the assertion shows.
        type(field(field(panel, "delayField"), "valueField"), "5");
        save(panel);
        assertEquals(new Period(5, Period.Unit.SECOND), ((TriggerJob) job("/web/trigger")).getDelay());

        panel = newJob("/web/url", Job.Type.URL);
        set(panel, "urlField", "https://example.com/hook");
        set(panel, "methodField", URLJob.Method.POST);
        set(panel, "contentField", "{\"a\":1}");
        save(panel);
        URLJob url = (URLJob) job("/web/url");
        assertEquals(URLJob.Method.POST, url.getMethod());
        assertEquals(new URL("https://example.com/hook"), url.getUrl());
        assertEquals(List.of("{\"a\":1}"), url.getContent());
    }

    @Test
    void schedulesFromEachEditorAndEventsAreSavedThenTheJobIsRenamedAndEnabled() throws Exception
    {
        // The calendar must exist before calendarField names it.
        assertTrue(connection().sendReceive(new CalendarCommand(new Calendar(Name.parse("/web/holidays"), ""), CalendarCommand.Action.CREATE)).getResult().wasSuccess());
        JobPanel first = newJob("/web/first", Job.Type.TRIGGER);
        type(field(field(first, "delayField"), "valueField"), "1");
        save(first);
        // /web/first is saved and read back first so the event condition below refers to a stored
        // job.
        job("/web/first");

        JobPanel panel = newJob("/web/scheduled", Job.Type.TRIGGER);
        type(field(field(panel, "delayField"), "valueField"), "1");
        set(panel, "calendarField", "/web/holidays");
        SchedulesField schedules = field(panel, "schedulesField");
        // A moment 30 days ahead with nanoseconds cleared, used for the date schedule and as the
        // repeat's start.
        LocalDateTime at = LocalDateTime.now().plusDays(30).withNano(0);
        // One schedule of each of the seven types, added in the order the saved job must list
        // them.
        for (Schedule schedule : List.of(
                new DailySchedule(new Time(LocalTime.of(8, 0)), Set.of(Day.MONDAY)),
                new DateSchedule(at),
                new MonthlySchedule(new Time(LocalTime.of(9, 30)), Day.FRIDAY, 2, false),
                new RepeatSchedule(new Period(2, Period.Unit.HOUR), at),
                new CronSchedule("0 15 10 * * ?"),
                new CalendarSchedule(CalendarSchedule.Boundary.START, CalendarSchedule.Direction.AFTER, new Period(1, Period.Unit.HOUR)),
                new SolarSchedule(SolarSchedule.Zenith.OFFICIAL, SolarSchedule.Event.values()[0], false, new Period(10, Period.Unit.MINUTE), City.values.iterator().next())))
            addSchedule(schedules, new ScheduleBean(schedule));
        // A condition on /web/first succeeding, typed into the events list's blank last row.
        EventBean event = new EventBean(Condition.Type.ALL, Name.parse("/web/first"), null, Status.Result.SUCCESS, true, null);
        addRow((EventsField) field(panel, "eventsField"), event);
        save(panel);

        Job job = job("/web/scheduled");
        assertEquals(List.of(Schedule.Type.DAILY, Schedule.Type.DATE, Schedule.Type.MONTHLY, Schedule.Type.REPEAT, Schedule.Type.CRON, Schedule.Type.CALENDAR, Schedule.Type.SOLAR),
                job.getSchedules().stream().map(Schedule::getType).collect(Collectors.toList()));
        assertEquals(Name.parse("/web/holidays"), job.getCalendar());
        Condition condition = job.getConditions().iterator().next();
        assertEquals(Name.parse("/web/first"), condition.getJob());
        assertEquals(Status.Result.SUCCESS, condition.getResult());
        // The solar offset is after the event, and reads back so.
        SolarSchedule saved = (SolarSchedule) job.getSchedules().stream().filter(s -> s.getType() == Schedule.Type.SOLAR).findFirst().orElseThrow();
        assertFalse(saved.isOffsetBefore());
        // Rebuilt as a JobBean from the stored job, index 6 is the solar schedule, the seventh
        // added, and its direction reads back as false.
        assertFalse(new JobBean(job, panel.getData()).getSchedules().get(6).getSolarOffsetDirection());

        // Rename: Edit, a new name, Save.
        ButtonKt._click(button(panel, "Edit"));
        // The roundtrip lets Edit unlock the form before the name is typed.
        MockVaadin.clientRoundtrip();
        set(panel, "nameField", "/web/renamed");
        save(panel);
        job("/web/renamed");
        // The old name must disappear, so the save moved the job rather than copying it.
        assertTrue(ServerProcess.waitFor(() -> !DataManager.getInstance(connection().getHazelcast()).getJobs().containsKey(Name.parse("/web/scheduled")), 10_000));

        // The mode radio, unlocked, sends JobControl.
        JobModeField modeField = field(panel, "modeField");
        // Unlocking makes the inner radio group editable.
        modeField.setLocked(false);
        MockVaadin.clientRoundtrip();
        // JobModeField holds its own private field, also named modeField, for the radio group.
        RadioButtonGroup<Job.Mode> radio = field(modeField, "modeField");
        type(radio, Job.Mode.ENABLED);
        // The mode reaches the cluster without a Save.
        assertTrue(ServerProcess.waitFor(() -> DataManager.getInstance(connection().getHazelcast()).getJobs().get(Name.parse("/web/renamed")).getMode() == Job.Mode.ENABLED, 10_000));
    }

    @Test
    @SuppressWarnings("rawtypes")
    void aDailyTimeTypedDigitByDigitIsSaved() throws Exception
    {
        JobPanel panel = newJob("/web/typed-time", Job.Type.TRIGGER);
        type(field(field(panel, "delayField"), "valueField"), "1");
        Object editor = field(((SchedulesField) field(panel, "schedulesField")).getNewEntry().getField(), "editorField");
        type(field(editor, "typeField"), Schedule.Type.DAILY);
        Object daily = ((java.util.Map) field(editor, "typeEditor")).get(Schedule.Type.DAILY);
        // dayButtons maps each Day to its checkbox; ticking Monday through type fires the change
        // as a user click would.
        type((Checkbox) ((java.util.Map) field(daily, "dayButtons")).get(Day.MONDAY), true);
        Object time = field(daily, "timeField");
        // Hour, minute and second are typed one at a time, each firing its own change; 8, 5 and 0
        // are stored as 08:05:05? no, as 08:05:00.
        type(field(time, "hourField"), "8");
        type(field(time, "minuteField"), "5");
        type(field(time, "secondField"), "0");
        save(panel);

        DailySchedule daily0 = (DailySchedule) job("/web/typed-time").getSchedules().iterator().next();
        assertEquals(LocalTime.of(8, 5, 0), daily0.getTime().getTime());
    }

    @Test
    void aSecretPropertyShownReadOnlyIsMasked()
    {
        PropertyField property = new PropertyField(true);
        // An empty bean is set before the field turns read-only, and the secret value arrives only
        // after that.
        property.setValue(new PropertyBean());
        property.setReadOnly(true);
        MockVaadin.clientRoundtrip();
        property.setValue(new PropertyBean(new Property("TOKEN", "s3cret", Property.Type.DEFAULT, true), null, false));
        // The value field shows PropertyField.SECRET_MASK instead of the stored value.
        assertEquals(PropertyField.SECRET_MASK, ((TextField) field(property, "valueField")).getValue());
    }

    @Test
    void anInvalidEntryKeepsSaveDisabledWithItsMessage() throws Exception
    {
        JobPanel panel = newJob("", Job.Type.TRIGGER);
        type(field(field(panel, "delayField"), "valueField"), "1");
        // validate runs the checks without any typing, so the empty name is marked invalid and
        // Save stays disabled.
        panel.validate();
        MockVaadin.clientRoundtrip();
        assertFalse(button(panel, "Save").isEnabled());
        assertTrue(((TextField) field(panel, "nameField")).isInvalid());

        set(panel, "nameField", "/web/bad-cron");
        SchedulesField schedules = field(panel, "schedulesField");
        // Choosing the CRON type shows a cron text field, which is then found by its bc-cron
        // class.
        type(field(field(schedules.getNewEntry().getField(), "editorField"), "typeField"), Schedule.Type.CRON);
        TextField cronField = LocatorJ._get(schedules, TextField.class, spec -> spec.withClasses("bc-cron"));
        cronField.setValue("not a cron");
        // The blur event from the client runs the cron field's check.
        ComponentUtil.fireEvent(cronField, new BlurNotifier.BlurEvent<>(cronField, true));
        MockVaadin.clientRoundtrip();
        // Clicking Save with an invalid cron leaves the button disabled and stores nothing, as the
        // next lines check.
        ButtonKt._click(button(panel, "Save"));
        MockVaadin.clientRoundtrip();
        assertFalse(button(panel, "Save").isEnabled());
        assertTrue(cronField.isInvalid());
        assertEquals("Invalid expression", cronField.getErrorMessage());
        assertNull(DataManager.getInstance(connection().getHazelcast()).getJobs().get(Name.parse("/web/bad-cron")));

        // A command the agent would refuse is refused in the editor, with the agent's message.
        panel = newJob("/web/sequence", Job.Type.COMMAND);
        type(field(field(panel, "userHostField"), "userField"), "melrelix");
        type(field(field(panel, "userHostField"), "hostField"), "localhost");
        set(panel, "commandField", "echo a; echo b");
        assertFalse(button(panel, "Save").isEnabled());
        assertEquals("Shell command sequences is not supported.", ((TextField) field(panel, "commandField")).getErrorMessage());

        panel = newJob("/web/self", Job.Type.TRIGGER);
        type(field(field(panel, "delayField"), "valueField"), "1");
        EventsField events = field(panel, "eventsField");
        // A condition naming the job being edited is refused on its row, with the row field's
        // error message.
        addRow(events, new EventBean(Condition.Type.ALL, Name.parse("/web/self"), null, Status.Result.SUCCESS, true, null));
        assertFalse(button(panel, "Save").isEnabled());
        assertEquals("Cannot refer to self", events.getEntries().get(0).getField().getErrorMessage());
    }
}
