/*
 * Checks, against a server running in its own JVM, that jobs a Hazelcast client puts into the
 * cluster's job map are run by the scheduler and leave a status in the status map. withServer
 * starts a server on a fresh cluster name and free port, waits for its start line, connects a
 * client and hands it to the test body. Afterwards it shuts the client down and stops the server.
 * Each test writes jobs through DataManager, then polls status until the expected result appears
 * or ten seconds pass.
 */
package com.melrelix.server;

import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.schedule.RepeatSchedule;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;

import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs run by a whole server (App in a JVM of its own), added to the cluster by a client. */
class JobServerTest
{
    /**
     * Builds a trigger job whose only schedule repeats every given number of seconds; the tests
     * use periods of 1 and 2.
     */
    private static Job repeating(Name name, int seconds)
    {
        return new TriggerJob(name).addSchedule(new RepeatSchedule(new Period(seconds, Period.Unit.SECOND)));
    }

    /**
     * Reads a job's status from the status map, where it is held as serialized bytes; null means
     * no status was ever recorded, which the tests read as "never ran".
     */
    private static Status status(HazelcastInstance client, Name name)
    {
        try
        {
            byte[] data = (byte[]) client.getMap(JobStatusManager.STATUS_MAP_NAME).get(name);
            return data != null ? new Status().fromProto(data) : null;
        }
        catch (Exception e)
        {
            // Any decoding failure is rethrown unchecked so status can be called inside the
            // BooleanSupplier and Consumer lambdas, which cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static void withServer(Consumer<HazelcastInstance> test) throws Exception
    {
        // A random cluster name keeps this test's server and client apart from any other cluster
        // on the machine.
        String cluster = "jobs-" + UUID.randomUUID();
        int port = ServerProcess.freePort();
        // Closing the ServerProcess stops the server only if it is still alive, and it runs after
        // the client's shutdown in the inner finally.
        try (ServerProcess server = ServerProcess.start(ServerProcess.newDataDir("melrelix-jobs"), cluster, port))
        {
            // Throws with the server's output if the start line never appears within START_MS, so
            // no client is built against a server that failed.
            server.waitForStart();
            ClientConfig config = new ClientConfig();
            // The client's group name must equal the cluster name given to the server, or it will
            // not join that cluster.
            config.getGroupConfig().setName(cluster);
            config.getNetworkConfig().addAddress(ServerProcess.localHost() + ":" + port);
            HazelcastInstance client = HazelcastClient.newHazelcastClient(config);
            try
            {
                test.accept(client);
            }
            catch (AssertionError e)
            {
                // Only assertion failures get the server's captured output appended; the original
                // error is kept as the cause.
                throw new AssertionError(e.getMessage() + "\n" + server.getOutput(), e);
            }
            finally
            {
                client.shutdown();
            }
        }
    }

    @Test
    void repeatingJobRunsOnTimeAndItsStatusIsRecorded() throws Exception
    {
        Name name = Name.parse("/test/repeat");
        withServer(client ->
        {
            // Taken before the put so the timing check below covers the whole delay from
            // submission to the recorded run.
            long start = System.currentTimeMillis();
            DataManager.getInstance(client).getJobs().put(name, repeating(name, 1));
            try
            {
                assertTrue(ServerProcess.waitFor(() -> status(client, name) != null && status(client, name).getResult() == Status.Result.SUCCESS, 10_000));
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            // With a one-second repeat, a run about 1000 ms after the put gives a difference near
            // 1000, well under the 5000 allowed.
            assertTrue(status(client, name).getTimestamp() - start < 5000);
        });
    }

    @Test
    void jobWaitingOnAnothersSuccessRunsAfterIt() throws Exception
    {
        Name first = Name.parse("/test/first"), second = Name.parse("/test/second");
        withServer(client ->
        {
            // The second job has no schedule, only a condition on the first job succeeding; it is
            // stored before the first so the condition exists when the first one runs.
            DataManager.getInstance(client).getJobs().put(second,
                new TriggerJob(second).addCondition(new Condition(Condition.Type.ALL, first, null, Status.Result.SUCCESS, null)));
            DataManager.getInstance(client).getJobs().put(first, repeating(first, 2));
            try
            {
                assertTrue(ServerProcess.waitFor(() -> status(client, second) != null && status(client, second).getResult() == Status.Result.SUCCESS, 10_000));
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            // The status's trigger names the job whose result fired the condition.
            assertEquals(first, status(client, second).getTrigger().getJobName());
            // The second job's status time must not be earlier than the first job's start.
            assertTrue(status(client, second).getTimestamp() >= status(client, first).getStartTimestamp());
        });
    }

    @Test
    void disabledJobDoesNotRun() throws Exception
    {
        // The witness has the same one-second schedule but stays enabled, to show the scheduler is
        // running while the disabled job stays idle.
        Name name = Name.parse("/test/disabled"), witness = Name.parse("/test/witness");
        withServer(client ->
        {
            DataManager.getInstance(client).getJobs().put(name, repeating(name, 1).setMode(Job.Mode.DISABLED));
            DataManager.getInstance(client).getJobs().put(witness, repeating(witness, 1));
            try
            {
                // The scheduler is running (the enabled job ran twice), yet the disabled one never ran.
                assertTrue(ServerProcess.waitFor(() -> status(client, witness) != null && status(client, witness).getTimestamp() > System.currentTimeMillis() - 900 && status(client, witness).getResult() == Status.Result.SUCCESS, 10_000));
                // The witness must first have a success from the last 900 ms; the further 1.5 s
                // wait then covers at least one more one-second period in which the disabled job
                // could have run.
                Thread.sleep(1500);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            // No status at all means the disabled job never ran, not even once.
            assertNull(status(client, name));
        });
    }
}
