/*
 * Shared base for the web tests. A subclass's @BeforeAll calls start, which launches one server,
 * and an agent if asked, under a fresh cluster name; these static fields then serve every test in
 * the class. Before each test Vaadin is mocked with the views under com.melrelix.web, the front
 * end's cluster connection is awaited, and admin logs in through the login view until the desktop
 * shows. After each test the mock is torn down, and after all tests the connection manager, the
 * Hazelcast setting, the agent and the server are stopped.
 */
package com.melrelix.web;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.melrelix.agent.AgentProcess;
import com.melrelix.core.Configs;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.server.ServerProcess;
import com.melrelix.server.UserManager;
import com.melrelix.web.util.ConnectionManager;
import com.melrelix.web.view.DesktopView;
import com.melrelix.web.view.LoginView;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The desktop, logged in as admin through the views as Vaadin builds them (in the JVM, without a
 * browser), against a server, and if asked an agent, started for the test class.
 */
public abstract class DesktopTestSupport
{
    /**
     * One random admin password per test JVM, given to the server and typed in at login.
     */
    protected static final String PASSWORD = "admin-" + UUID.randomUUID();

    protected static ServerProcess server;
    protected static AgentProcess agent;

    protected static void start(boolean withAgent) throws Exception
    {
        String cluster = "web-" + UUID.randomUUID();
        int port = ServerProcess.freePort();
        String address = ServerProcess.localHost() + ":" + port;
        // Points this JVM's cluster configuration at the server that is about to start.
        Configs.set(Configs.CLUSTER_NAME, cluster);
        Configs.set(Configs.SERVER_NAMES, address);
        server = ServerProcess.start(ServerProcess.newDataDir("melrelix-web"), cluster, port, Map.of(UserManager.ADMIN_PASSWORD, PASSWORD));
        server.waitForStart();
        if (withAgent)
        {
            agent = new AgentProcess(cluster, address);
            agent.waitForStart();
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The front end's connection is stopped before the processes close, and the Hazelcast
        // setting is cleared so the next test class starts without one.
        ConnectionManager.INSTANCE.stop();
        Configs.setHazelcast(null);
        if (agent != null)
            agent.close();
        // The fields are static and shared by every subclass, so they are nulled to keep a later
        // class from closing the same processes again.
        agent = null;
        if (server != null)
            server.close();
        server = null;
    }

    @BeforeEach
    void login() throws Exception
    {
        MockVaadin.setup(new Routes().autoDiscoverViews("com.melrelix.web"));
        awaitConnection();
        logIn("admin", PASSWORD);
        LocatorJ._get(DesktopView.class);
    }

    /** Waits until the web front end's own connection to the cluster is up. */
    public static void awaitConnection() throws InterruptedException
    {
        // start is called again on each poll, up to the server start timeout, until Configs
        // reports the cluster connected, so an early failed start is retried.
        assertTrue(ServerProcess.waitFor(() -> {
            ConnectionManager.INSTANCE.start();
            return Configs.isClustered();
        }, ServerProcess.START_MS));
    }

    /** Logs in through the login view, which must be showing. */
    public static void logIn(String user, String password)
    {
        // Karibu's _get fails unless exactly one LoginView is present, which enforces that the
        // login view is showing.
        LocatorJ._get(LoginView.class);
        LocatorJ._get(TextField.class, spec -> spec.withId("login-view-username")).setValue(user);
        LocatorJ._get(PasswordField.class, spec -> spec.withId("login-view-password")).setValue(password);
        ButtonKt._click(LocatorJ._get(Button.class, spec -> spec.withText("Login")));
        // The round trip lets the navigation from the click finish before the caller looks for the
        // next view.
        MockVaadin.clientRoundtrip();
    }

    @AfterEach
    void logout()
    {
        MockVaadin.tearDown();
    }

    protected static CommandConnection connection()
    {
        // Reads the CommandConnection kept as an attribute of the current mocked session, which
        // holds only between login and the teardown after each test.
        return VaadinSession.getCurrent().getAttribute(CommandConnection.class);
    }
}
