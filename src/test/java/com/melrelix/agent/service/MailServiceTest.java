/*
 * Runs mail jobs end to end. A GreenMail SMTP server runs in this JVM on a dynamic port; a server
 * child process is started with a random admin password; and an agent child process is pointed at
 * the SMTP server through its environment. Configs is set to the cluster before an admin
 * CommandConnection is opened, and every test creates, starts and watches its job through that
 * connection. GreenMail keeps one server for the whole class, so received messages add up across
 * tests. The order annotations matter: the second test expects the first test's single message,
 * and the third stops the SMTP server.
 */
package com.melrelix.agent.service;

import com.melrelix.agent.AgentProcess;
import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.Response;
import com.melrelix.server.ServerProcess;
import com.melrelix.server.UserManager;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mail jobs made and started by a client, as the web front end does, for a server (a child JVM):
 * an agent (another one) that the server picks by default sends them through an SMTP server in
 * this JVM (GreenMail), set by the agent's environment. The last case stops the SMTP server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailServiceTest
{
    /**
     * With the per-method lifecycle turned off, one SMTP server lasts for the class. Messages from
     * earlier tests are therefore still counted.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    private static final String PASSWORD = "admin-" + UUID.randomUUID();
    private static ServerProcess server;
    private static AgentProcess agent;
    private static CommandConnection admin;

    @BeforeAll
    static void start() throws Exception
    {
        String cluster = "mail-" + UUID.randomUUID();
        int port = ServerProcess.freePort();
        String address = ServerProcess.localHost() + ":" + port;

        // The admin password is passed to the server process under UserManager.ADMIN_PASSWORD, and
        // the connection below logs in with the same value.
        server = ServerProcess.start(ServerProcess.newDataDir("melrelix-mail"), cluster, port, Map.of(UserManager.ADMIN_PASSWORD, PASSWORD));
        server.waitForStart();
        // The agent reads the SMTP host and port from these environment variables. The port is the
        // dynamic one GreenMail picked.
        agent = new AgentProcess(cluster, address, Map.of("MELRELIX_AGENT_MAIL_HOST", ServerProcess.localHost(),
            "MELRELIX_AGENT_MAIL_PORT", Integer.toString(smtp.getSmtp().getPort())));
        agent.waitForStart();
        // The connection is given no server address of its own. The cluster name and server
        // addresses are set in Configs before it is made.
        Configs.set(Configs.CLUSTER_NAME, cluster);
        Configs.set(Configs.SERVER_NAMES, address);
        admin = new CommandConnection("admin", PASSWORD, Connection.Type.CLI, null, null);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Closes in the reverse order of setup. The try/finally closes the server even if closing
        // the agent throws.
        if (admin != null)
            admin.close();
        try
        {
            if (agent != null)
                agent.close();
        }
        finally
        {
            if (server != null)
                server.close();
        }
    }

    private static void assertSuccess(Response response)
    {
        // A failed response is reported together with the server's output.
        assertTrue(response.getResult().wasSuccess(), response + "\n" + server.getOutput());
    }

    /** Creates a mail job with the fields the web front end sets, starts it and returns the status its run ends with. */
    private static Status run(Job job) throws Exception
    {
        // Both the CREATE and the START must succeed before the history is polled.
        assertSuccess(admin.sendReceive(new JobCommand(job, JobCommand.Action.CREATE)));
        assertSuccess(admin.sendReceive(new JobControl(job.getName(), Job.Action.START)));
        // Queries the job's whole history, from 0 to -1. The wait ends when any status is inactive
        // with a result other than UNKNOWN.
        JobHistoryQuery query = new JobHistoryQuery(job.getName(), 0L, -1L);
        assertTrue(ServerProcess.waitFor(() -> ((JobHistoryQuery.Response) admin.sendReceive(query)).getStatuses().stream()
            .anyMatch(s -> s.isInactive() && s.getResult() != Status.Result.UNKNOWN), 30_000),
            "--- server:\n" + server.getOutput() + "\n--- agent:\n" + agent.getOutput());
        // The history is read once more after the wait, and the last status in the list is
        // returned.
        List<Status> statuses = ((JobHistoryQuery.Response) admin.sendReceive(query)).getStatuses();
        return statuses.get(statuses.size() - 1);
    }

    @Test
    @Order(1)
    void mailIsDeliveredWithItsSubjectAndMessageExpanded() throws Exception
    {
        // The subject and message hold template placeholders. The checks below show job.name
        // expanding to the job's full path and event.name expanding to the admin user who started
        // the run.
        Job job = new MailJob(Name.parse("/mail/sent")).setRecipient("ops@example.com")
            .setSubject("{{ job.name }} started").setMessage("By {{ event.name }}");
        Status status = run(job);
        assertEquals(Status.Result.SUCCESS, status.getResult(), status.toString());

        // Exactly one message arrives, because this is the first test in order and the SMTP server
        // has seen nothing else.
        MimeMessage[] messages = smtp.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals("ops@example.com", messages[0].getAllRecipients()[0].toString());
        assertEquals("/mail/sent started", messages[0].getSubject());
        assertEquals("By admin", GreenMailUtil.getBody(messages[0]).trim());
    }

    @Test
    @Order(2)
    void echoRecipientEndsWithoutSending() throws Exception
    {
        // The recipient's domain ends in ".echo" and echo.run is set. The run succeeds, and the
        // SMTP count staying at 1 from the first test shows nothing was sent.
        Job job = new MailJob(Name.parse("/mail/echo")).setRecipient("ops@test.echo").setSubject("echo");
        job.setProperty(new Property("echo.run", "200 milliseconds", Property.Type.VARIABLE, false));
        Status status = run(job);
        assertEquals(Status.Result.SUCCESS, status.getResult(), status.toString());
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    @Order(3)
    void closedSmtpPortEndsTheRunWithError() throws Exception
    {
        // The port is read before the stop so it can be looked for in the error message, which
        // must name both the recipient and that port.
        int port = smtp.getSmtp().getPort();
        smtp.stop();
        Status status = run(new MailJob(Name.parse("/mail/refused")).setRecipient("ops@example.com").setSubject("refused"));
        assertEquals(Status.Result.ERROR, status.getResult(), status.toString());
        assertTrue(status.getMessage().contains("ops@example.com") && status.getMessage().contains(Integer.toString(port)), status.getMessage());
    }
}
