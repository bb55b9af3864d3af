/*
 * Runs the scheduler against a single-member Hazelcast cluster that is built fresh for each test
 * and shut down after it. The member gets its own group name and a free fixed port, and joins only
 * itself over TCP. The job and status managers are taken from that instance before the scheduler
 * starts, and the test then sets jobs, polls statuses and checks the agent SSH command queue. The
 * scheduler is stopped before the instance shuts down.
 */
package com.melrelix.server;

import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.messaging.HazelcastMessageSerializer;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The scheduler on one cluster member of its own: a bypassed job reports without running, and a job with properties is kept in the cluster. */
class JobSchedulingTest
{
    /**
     * A new member is created for each test and shut down after it.
     */
    private HazelcastInstance hazelcast;
    private JobManager jobs;
    /**
     * Source of job histories for the assertions.
     */
    private JobStatusManager statuses;

    @BeforeEach
    void start() throws IOException
    {
        // A unique instance name, also used as the group name, so that the member forms a cluster
        // only with itself.
        Config config = new Config("scheduling-" + UUID.randomUUID());
        config.getGroupConfig().setName(config.getInstanceName());
        // Turns off phone-home and logging for the test member.
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.logging.type", "none");
        // Registers the message serializers so that jobs and statuses can be stored in the
        // member's maps.
        HazelcastMessageSerializer.register(config.getSerializationConfig());
        // Auto-increment is off, so the member stays on the chosen port that the TCP join below
        // names.
        config.getNetworkConfig().setPort(freePort()).setPortAutoIncrement(false);
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        // With multicast off, the only join address is the member's own port, so it discovers no
        // other node.
        join.getTcpIpConfig().setEnabled(true).addMember("localhost:" + config.getNetworkConfig().getPort());
        hazelcast = Hazelcast.newHazelcastInstance(config);
        jobs = JobManager.getInstance(hazelcast);
        statuses = JobStatusManager.getInstance(hazelcast);
        // The scheduler starts only after both managers exist for this instance.
        jobs.startScheduler();
    }

    @AfterEach
    void stop()
    {
        // Stopped before the Hazelcast instance it uses is shut down.
        jobs.stopScheduler();
        hazelcast.shutdown();
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port. The socket is closed on return so the member
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException
    {
        // Polls every 100 ms until the deadline.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100))
            if (condition.getAsBoolean()) return true;
        // One last check after the deadline, so a condition that becomes true right at the end
        // still passes.
        return condition.getAsBoolean();
    }

    private static Job repeating(String name, Job.Mode mode)
    {
        // Fires every second in the given mode.
        return new TriggerJob(Name.parse(name)).addSchedule(new RepeatSchedule(new Period(1, Period.Unit.SECOND))).setMode(mode);
    }

    @Test
    void disabledJobDoesNotRunAndBypassedJobOnlyReports() throws InterruptedException
    {
        Name disabled = Name.parse("/test/disabled"), bypassed = Name.parse("/test/bypassed");
        // A command job (with properties: kept in the cluster in its protobuf form).
        jobs.setJob(new CommandJob(disabled).setProperty(new Property("HOME", "/tmp"))
            .addSchedule(new RepeatSchedule(new Period(1, Period.Unit.SECOND))).setMode(Job.Mode.DISABLED));
        // The property is read back from the stored job in the cluster.
        assertEquals("/tmp", jobs.getJob(disabled).getProperty("HOME").getValue());
        jobs.setJob(repeating(bypassed.toString(), Job.Mode.BYPASS));

        // Within 5 seconds the bypassed job must log a BYPASS status ending in SUCCESS.
        assertTrue(waitFor(() -> statuses.getHistory(bypassed).stream().anyMatch(s -> s.getState() == Status.State.BYPASS && s.getResult() == Status.Result.SUCCESS), 5000));
        // A bypassed job reports without ever reaching the RUNNING state.
        assertTrue(statuses.getHistory(bypassed).stream().noneMatch(s -> s.getState() == Status.State.RUNNING));
        // A manual start of the disabled job by a user trigger.
        jobs.execute(disabled, Job.Action.START, new Trigger(Trigger.Type.USER, "test"), null);
        // 1.5 seconds is longer than the 1-second repeat, so a firing would have been due if the
        // job were going to run.
        Thread.sleep(1500);
        // Neither the manual start nor the schedule leaves any history for the disabled job.
        assertTrue(statuses.getHistory(disabled).isEmpty());
        // No command was queued for an agent over SSH, so the command job was not dispatched.
        assertTrue(com.melrelix.messaging.Hazelcast.getAgentSshCommandQueue(hazelcast).isEmpty());
    }
}
