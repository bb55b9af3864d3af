/*
 * Unit tests of the job model: Condition matching over status lists, Command validation, template
 * expansion, serializer and JSON round trips of every job type and of Status, Output head and tail
 * truncation, and status consolidation. A final test runs TriggerJob and CalendarUpdateJob
 * directly, collecting statuses through a listener into a queue.
 */
package com.melrelix.core.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.Time;
import com.melrelix.core.Day;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;

import java.net.URI;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class JobTest
{
    private static final Name A = Name.parse("/g/a");
    private static final Name B = Name.parse("/g/b");

    private static Status status(Name name, Status.Result result, long timestamp)
    {
        return new Status(name, result).setTimestamp(timestamp, true);
    }

    @Test
    void conditionMetAndNotMet()
    {
        // A max age of one hour is 3,600,000 ms. Successes 60,000 ms and 1,000 ms old pass, while
        // the single success 7,200,000 ms old (two hours) does not.
        Condition allSuccess = new Condition(Condition.Type.ALL, Name.parse("/g/*"), null, Status.Result.SUCCESS, new Period(1, Period.Unit.HOUR));
        long now = 10_000_000;
        assertTrue(allSuccess.isMet(List.of(status(A, Status.Result.SUCCESS, now - 60_000), status(B, Status.Result.SUCCESS, now - 1000)), now, 0));
        // one job failed, or one success is too old
        assertFalse(allSuccess.isMet(List.of(status(A, Status.Result.SUCCESS, now), status(B, Status.Result.ERROR, now)), now, 0));
        assertFalse(allSuccess.isMet(List.of(status(A, Status.Result.SUCCESS, now - 7_200_000)), now, 0));
        // since the last run when there is no max age
        Condition anyError = new Condition(Condition.Type.ANY, Name.parse("/g/**"), null, Status.Result.ERROR, null);
        // With no max age, the last argument (the previous run at now - 1) is the cut-off. An
        // error at now counts, but one at now - 10 comes before it and does not.
        assertTrue(anyError.isMet(List.of(status(A, Status.Result.SUCCESS, now), status(B, Status.Result.ERROR, now)), now, now - 1));
        assertFalse(anyError.isMet(List.of(status(B, Status.Result.ERROR, now - 10)), now, now - 1));
        // areMet needs every condition. A single success satisfies neither the error condition
        // nor, as the test shows, the ALL condition.
        assertFalse(Condition.areMet(List.of(allSuccess, anyError), List.of(status(A, Status.Result.SUCCESS, now)), now, 0));
    }

    @Test
    void commandValidateRefusesPipe()
    {
        assertThrows(IllegalArgumentException.class, () -> Command.validate("ls | wc"));
        Command.validate("ls -l /tmp");
    }

    @Test
    void variableFormatterExpandsPropertyAndTime()
    {
        // The time is 10:00 UTC on the last day of January, so "+1d" crosses into February and is
        // printed with the pattern yyyy-MM-dd.
        long time = LocalDateTime.parse("2031-01-31T10:00").toInstant(ZoneOffset.UTC).toEpochMilli();
        VariableFormatter formatter = new VariableFormatter(Map.of("greeting", new Property("greeting", "hello")), TimeZone.getTimeZone("UTC"), time);
        assertEquals("hello on 2031-02-01", formatter.expand("{{ greeting }} on {{ time +1d yyyy-MM-dd }}"));
    }

    /**
     * Writes the message with a new serializer and reads it back, giving a separate object to
     * compare.
     */
    private static <T extends Message<T>> Message<?> roundTrip(Message<?> message) throws Exception
    {
        MessageSerializer serializer = new MessageSerializer();
        return serializer.read(serializer.write(message));
    }

    @Test
    void jobsAndStatusSurviveSerializer() throws Exception
    {
        // The command job sets nearly every field, including a schedule, a condition and a
        // property, so that the round trip covers them.
        Job command = new CommandJob(Name.parse("/g/cmd")).setUserName("u").setHostName("h").setCommand(new Command("ls").setInput("x"))
                .setOutput(new URL("file:/tmp/out")).setDescription("d").setTimeZone(TimeZone.getTimeZone("Asia/Tokyo")).setCalendar(Name.parse("/cal"));
        command.addSchedule(new DailySchedule(new Time("07:00"), Set.of(Day.WEEKDAY)));
        command.addCondition(new Condition(Condition.Type.ANY, A, Status.State.STOPPED, Status.Result.SUCCESS, null));
        command.setProperty(new Property("PATH", "/bin"));
        // Equal properties are one entry in a hash set.
        assertEquals(1, new HashSet<>(List.of(new Property("PATH", "/bin"), new Property("PATH", "/bin"))).size());
        List<Job> jobs = List.of(command,
                new ContainerJob(Name.parse("/g/c")).setImageName("alpine").setCommand(new Command("true")),
                new CustomJob(Name.parse("/g/x")).setMode(Job.Mode.BYPASS),
                new MailJob(Name.parse("/g/m"), "a@b.org", "s", "m"),
                new SQLJob(Name.parse("/g/s")).setSQL(List.of("select 1")).setURL(URI.create("jdbc:h2:mem:x")),
                new TriggerJob(Name.parse("/g/t")).setDelay(new Period(5, Period.Unit.MINUTE)),
                new URLJob(Name.parse("/g/u")).setMethod(URLJob.Method.POST).setURL(new URL("http://localhost/x")).setContent("a\nb"),
                new CalendarUpdateJob());
        // Each copy must keep its class and be a duplicate of the original. Its JSON must also
        // read back through parseFromJSON to the same text.
        for (Job job : jobs)
        {
            Job copy = (Job) roundTrip(job);
            assertEquals(job.getClass(), copy.getClass());
            assertTrue(job.isDuplicate(copy), job.getType().name());
            assertEquals(job.toJSON(true).toString(), Job.parseFromJSON(job.toJSON(true)).toJSON(true).toString());
        }
        // The status carries an exit value, a message, a trigger and two output lines, and is
        // compared by its JSON text.
        Status status = new Status(A, Status.Result.ERROR).setExitValue(2).setMessage("bad").setTrigger(new Trigger(B))
                .setOutput(new Output.Builder().addLine("one").addLine("two").build());
        Status copy = (Status) roundTrip(status);
        assertEquals(status.toJSON().toString(), copy.toJSON().toString());
    }

    @Test
    void outputKeepsHeadAndTail()
    {
        // Ten lines are added to a builder created with 4 as its first argument. Only the first
        // two and the last two are kept, and the output is marked truncated.
        Output.Builder builder = new Output.Builder(4, 1000);
        for (int i = 1; i <= 10; i++) builder.addLine("l" + i);
        Output output = builder.build();
        assertEquals(List.of("l1", "l2"), output.getHead());
        assertEquals(List.of("l9", "l10"), output.getTail());
        assertTrue(output.isTruncated());
    }

    @Test
    void consolidatesRunTriggers()
    {
        // A RUNNING status triggered by job B and a later SUCCESS with the same start timestamp,
        // triggered by a user, merge into one status. That status has the final result and both
        // triggers.
        Status first = new Status(A, Status.State.RUNNING).setTimestamp(100, true).setTrigger(new Trigger(B));
        Status last = new Status(A, Status.Result.SUCCESS).setTimestamp(200, false).setStartTimestamp(100).setTrigger(new Trigger(Trigger.Type.USER, "me"));
        List<Status> statuses = StatusConsolidator.consolidate(List.of(first, last));
        assertEquals(1, statuses.size());
        assertEquals(Status.Result.SUCCESS, statuses.get(0).getResult());
        assertEquals(2, ((ConsolidatedStatus) statuses.get(0)).getTriggers().size());
    }

    /**
     * Polls in 50 ms slices until the deadline and returns the first matching status. Statuses
     * that don't match are dropped, and null means none matched in time.
     */
    private static Status await(BlockingQueue<Status> statuses, Predicate<Status> matches, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        for (Status status; System.currentTimeMillis() < end; )
            if ((status = statuses.poll(50, TimeUnit.MILLISECONDS)) != null && matches.test(status))
                return status;
        return null;
    }

    @Test
    void triggerAndCalendarUpdateRunsEnd() throws Exception
    {
        // A trigger run that ends at once is over: a KILL then finds nothing running.
        for (int i = 0; i < 50; i++)
        {
            BlockingQueue<Status> statuses = new LinkedBlockingQueue<>();
            TriggerJob trigger = new TriggerJob(Name.parse("/g/trigger" + i));
            trigger.setStatusListener(statuses::add);
            trigger.execute(Job.Action.START, 0, null, null);
            assertTrue(await(statuses, s -> s.getResult() == Status.Result.SUCCESS, 5000) != null);
            Thread.sleep(50);
            trigger.execute(Job.Action.KILL, 0, null, null);
            Status killed = statuses.poll(1, TimeUnit.SECONDS);
            assertTrue(killed != null && killed.getState() == Status.State.STOPPED, "kill " + i);
        }

        // An update that cannot reach a cluster ends with an error instead of staying RUNNING.
        BlockingQueue<Status> statuses = new LinkedBlockingQueue<>();
        // setStatusListener returns the job, so the listener is attached in the same expression.
        // With no cluster to reach, the run stops with EXCEPTION.
        Job update = new CalendarUpdateJob().setStatusListener(statuses::add);
        update.execute(Job.Action.START, 0, null, null);
        Status failed = await(statuses, s -> s.getState() == Status.State.STOPPED, 5000);
        assertTrue(failed != null && failed.getResult() == Status.Result.EXCEPTION);
        // The message lists each added cause on its own line, prefixed by "- ".
        CalendarUpdateJob.CalendarUpdateException exception = new CalendarUpdateJob.CalendarUpdateException();
        exception.add((Throwable) new NullPointerException());
        exception.add(new IllegalStateException());
        assertTrue(exception.getMessage().contains("java.lang.NullPointerException\n- java.lang.IllegalStateException"), exception.getMessage());
    }
}
