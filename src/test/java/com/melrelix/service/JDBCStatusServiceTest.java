/*
 * Runs real servers with the JDBC status service against each database whose URL the environment
 * gives, and checks that job statuses reach the configured table and survive a restart. The test
 * first shows that a table with the wrong columns only turns the status service off. It then
 * starts a server, an agent and a second server that joins the same cluster, runs jobs, and polls
 * the table through rows until the expected lines appear. Last, a new server reuses the first data
 * directory and must answer history and output queries from the database. The helpers read the
 * table directly, query history over an admin connection and assert success with the server output
 * attached.
 */
package com.melrelix.service;

import com.melrelix.agent.AgentProcess;
import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.Response;
import com.melrelix.server.ServerProcess;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Servers whose status service is JDBC, set from the environment as the README says, against the
 * PostgreSQL and MariaDB that .ci/run starts (MELRELIX_TEST_POSTGRESQL_URL, MELRELIX_TEST_MARIADB_URL,
 * MELRELIX_TEST_DB_USER and MELRELIX_TEST_DB_PASSWORD); skipped without them.
 */
class JDBCStatusServiceTest
{
    /** The database's rows of a table, as "name result" lines. */
    private static String rows(String url, String table)
    {
        // Each row becomes one line, so callers can check for a "name result" pair with contains
        // or count matches with split.
        StringBuilder rows = new StringBuilder();

        // A fresh connection with the test credentials is opened on every call; try-with-resources
        // closes the connection and the result set each time.
        try (java.sql.Connection db = DriverManager.getConnection(url, System.getenv("MELRELIX_TEST_DB_USER"), System.getenv("MELRELIX_TEST_DB_PASSWORD"));
             ResultSet result = db.createStatement().executeQuery("SELECT bc_name, bc_result FROM " + table))
        {
            while (result.next())
                rows.append(result.getString(1)).append(' ').append(result.getString(2)).append('\n');
        }
        catch (Exception e)
        {
            // Appending the exception instead of throwing it lets a waitFor poll go on, for
            // example while the table does not exist yet, and shows the error in the assertion
            // message.
            rows.append(e).append('\n');
        }
        return rows.toString();
    }

    private static List<Status> history(CommandConnection admin, Name name)
    {
        // The range passed is 0 to -1; the cast assumes the server answers with a history
        // response, and any other reply throws ClassCastException.
        return ((JobHistoryQuery.Response) admin.sendReceive(new JobHistoryQuery(name, 0L, -1L))).getStatuses();
    }

    private static void assertSuccess(Response response, ServerProcess server)
    {
        // The failure message joins the response and the server's captured output, so a refusal
        // shows the server's own account of it.
        assertTrue(response.getResult().wasSuccess(), response + "\n" + server.getOutput());
    }

    @ParameterizedTest
    @ValueSource(strings = {"POSTGRESQL", "MARIADB"})
    void statusesOfEveryServerAreStoredAndReadBackAfterRestart(String database) throws Exception
    {
        // The variable name is built from the parameter, for example MARIADB gives
        // MELRELIX_TEST_MARIADB_URL; without it the case is skipped, not failed.
        String url = System.getenv("MELRELIX_TEST_" + database + "_URL");
        assumeTrue(url != null, "no " + database);

        // Random cluster, password and table names keep repeated runs from sharing state in the
        // database; dashes are stripped from the table's UUID because an unquoted SQL identifier
        // cannot contain them.
        String cluster = "jdbc-" + UUID.randomUUID(), password = "admin-" + UUID.randomUUID();
        String table = "status_" + UUID.randomUUID().toString().replace("-", "");
        int port = ServerProcess.freePort();
        Path first = ServerProcess.newDataDir("melrelix-jdbc"), second = ServerProcess.newDataDir("melrelix-jdbc");
        // Every server process gets this environment: it selects the jdbc status service and
        // points it at the test database and the random table.
        Map<String, String> environment = Map.of("MELRELIX_ADMIN_PASSWORD", password, "MELRELIX_STATUS_SERVICE", "jdbc",
            "JDBC_URL", url, "JDBC_USER", System.getenv("MELRELIX_TEST_DB_USER"), "JDBC_PASSWORD", System.getenv("MELRELIX_TEST_DB_PASSWORD"),
            "JDBC_TABLE_STATUS", table);
        Name echo = Name.parse("/jdbc/echo");

        // A table of that name with other columns fails the status service, not the server.
        try (java.sql.Connection db = DriverManager.getConnection(url, System.getenv("MELRELIX_TEST_DB_USER"), System.getenv("MELRELIX_TEST_DB_PASSWORD")))
        {
            // The table is created before the server starts, so the status service finds it
            // already there with only an id column.
            db.createStatement().execute("CREATE TABLE " + table + "_other (id INTEGER)");
        }
        Map<String, String> other = new HashMap<>(environment);
        other.put("JDBC_TABLE_STATUS", table + "_other");
        // This server has its own data directory and cluster suffix, so it shares nothing with the
        // later servers; it is closed before they start on the same port.
        try (ServerProcess server = ServerProcess.start(ServerProcess.newDataDir("melrelix-jdbc"), cluster + "-other", port, other))
        {
            server.waitForStart();
            assertTrue(server.getOutput().contains("Could not load status service - ") && server.getOutput().contains("Status service: none"), server.getOutput());
        }

        // The test JVM is pointed at the cluster name and address of the server about to start,
        // for the admin connection and the agent below.
        Configs.set(Configs.CLUSTER_NAME, cluster);
        Configs.set(Configs.SERVER_NAMES, ServerProcess.localHost() + ":" + port);
        try (ServerProcess server = ServerProcess.start(first, cluster, port, environment))
        {
            server.waitForStart();
            assertTrue(server.getOutput().contains("Status service: JDBC - connected"), server.getOutput());
            // The admin connection is closed in finally, so a failed assertion does not leave it
            // open.
            CommandConnection admin = new CommandConnection("admin", password, Connection.Type.CLI, null, null);
            try (AgentProcess agent = new AgentProcess(cluster, ServerProcess.localHost() + ":" + port))
            {
                agent.waitForStart();
                assertSuccess(admin.sendReceive(new JobCommand(new CommandJob(echo).setHostName(NetUtils.getHostName())
                    .setUserName(Program.getUserName()).setCommand(new Command("/bin/echo hello")), JobCommand.Action.CREATE)), server);
                assertSuccess(admin.sendReceive(new JobControl(echo, Job.Action.START)), server);
                // The table is polled for up to 30 seconds until the echo job's SUCCESS row
                // appears; on timeout the message shows the rows and the server output.
                assertTrue(ServerProcess.waitFor(() -> rows(url, table).contains("/jdbc/echo SUCCESS"), 30_000), rows(url, table) + server.getOutput());

                // A server that joins connects the status service too: the statuses of the jobs it runs reach the table.
                try (ServerProcess joined = ServerProcess.start(second, cluster, port, environment))
                {
                    joined.waitForStart();
                    assertTrue(joined.getOutput().contains("Status service: JDBC - connected"), joined.getOutput());
                    // Six trigger jobs are created and started, and each should leave one SUCCESS
                    // row.
                    for (int i = 0; i < 6; i++)
                    {
                        Name name = Name.parse("/jdbc/trigger" + i);
                        assertSuccess(admin.sendReceive(new JobCommand(new TriggerJob(name), JobCommand.Action.CREATE)), server);
                        assertSuccess(admin.sendReceive(new JobControl(name, Job.Action.START)), server);
                    }
                    // split with limit -1 keeps trailing empty pieces, so n matches give n+1
                    // pieces: length 7 means six trigger SUCCESS rows, while three matches would
                    // give 4 and polling would go on.
                    assertTrue(ServerProcess.waitFor(() -> rows(url, table).split("/jdbc/trigger\\d SUCCESS", -1).length == 7, 30_000),
                        rows(url, table) + joined.getOutput());
                    // The joined server must stop with exit code 0 before the agent and the first
                    // server close.
                    assertEquals(0, joined.stop(), joined.getOutput());
                }
            }
            finally
            {
                admin.close();
            }
        }

        // A restarted server reads the history and output back from the database.
        try (ServerProcess server = ServerProcess.start(first, cluster, port, environment))
        {
            // This server uses the first data directory again, so it is a restart of that server;
            // echo's history must be read back from the database.
            server.waitForStart();
            CommandConnection admin = new CommandConnection("admin", password, Connection.Type.CLI, null, null);
            List<Status> statuses = history(admin, echo);
            // The last status is taken as the latest run, and its timestamp selects that run's
            // output in the query below.
            Status last = statuses.get(statuses.size() - 1);
            assertEquals(Status.Result.SUCCESS, last.getResult(), statuses + server.getOutput());
            JobOutputQuery.Response output = (JobOutputQuery.Response) admin.sendReceive(new JobOutputQuery(echo, last.getTimestamp()));
            assertSuccess(output, server);
            // The job ran /bin/echo hello, so the stored output's first line must be exactly
            // hello.
            assertEquals("hello", output.getOutput().getFirstLine());
            admin.close();
        }
    }
}
