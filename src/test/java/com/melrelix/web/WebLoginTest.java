/*
 * Tests login through mocked Vaadin views against a server that is started late, in the order
 * @Order fixes. The first test runs with settings that name a free port where nothing listens yet,
 * so the view must report no connection. Later tests call connectToServer, which starts the server
 * once, reuses it afterwards and waits for the front end's connection. Each test gets a fresh
 * mocked UI, and after all tests the connection manager, the Hazelcast setting and the server are
 * stopped.
 */
package com.melrelix.web;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.melrelix.core.Configs;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.server.ServerProcess;
import com.melrelix.server.UserManager;
import com.melrelix.web.util.ConnectionManager;
import com.melrelix.web.view.DesktopView;
import com.melrelix.web.view.LoginView;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.server.VaadinSession;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Logging in through the views as Vaadin builds them (in the JVM, without a browser), against a
 * server in a JVM of its own. The first test runs before the server is started.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebLoginTest
{
    /**
     * Random admin password, given to the server and typed in the login view.
     */
    private static final String PASSWORD = "admin-" + UUID.randomUUID();

    private static int port;
    private static ServerProcess server;

    @BeforeAll
    static void configure() throws Exception
    {
        // The port is chosen before any server exists, so the first test's configuration names an
        // address with nothing on it.
        port = ServerProcess.freePort();
        Configs.set(Configs.CLUSTER_NAME, "web-" + UUID.randomUUID());
        Configs.set(Configs.SERVER_NAMES, ServerProcess.localHost() + ":" + port);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // Same teardown as DesktopTestSupport.stop; this class does not extend it and has only a
        // server to close.
        ConnectionManager.INSTANCE.stop();
        Configs.setHazelcast(null);
        if (server != null)
            server.close();
    }

    @BeforeEach
    void setUp()
    {
        MockVaadin.setup(new Routes().autoDiscoverViews("com.melrelix.web"));
    }

    @AfterEach
    void tearDown()
    {
        MockVaadin.tearDown();
    }

    private static void connectToServer() throws Exception
    {
        // Only the first caller starts the server and later tests reuse it, which is why the test
        // order matters.
        if (server == null)
        {
            // The cluster name is read back from Configs, so the server joins the cluster that
            // configure set up.
            server = ServerProcess.start(ServerProcess.newDataDir("melrelix-web"), (String) Configs.get(Configs.CLUSTER_NAME), port, Map.of(UserManager.ADMIN_PASSWORD, PASSWORD));
            server.waitForStart();
        }
        DesktopTestSupport.awaitConnection();
    }

    private static boolean shows(String text)
    {
        // Looks for any Span with exactly this text; _find returns an empty list instead of
        // failing when there is none.
        return !LocatorJ._find(Span.class, spec -> spec.withText(text)).isEmpty();
    }

    @Test
    @Order(1)
    void withNoServerTheLoginViewSaysItIsNotConnected()
    {
        DesktopTestSupport.logIn("admin", PASSWORD);

        // Without a server, login stays on the login view and shows this message instead of
        // reaching the desktop.
        assertTrue(shows("Not connected to a MelreLix server"));
        LocatorJ._get(LoginView.class);
    }

    @Test
    @Order(2)
    void theAdministratorLogsInToTheDesktopWithItsPanels() throws Exception
    {
        connectToServer();
        DesktopTestSupport.logIn("admin", PASSWORD);

        LocatorJ._get(DesktopView.class);
        // Each panel is found by a Span that carries its tab title.
        for (String tab : new String[] {"Jobs/Calendars", "Job", "Calendar", "Properties", "Job output", "Job flow", "Terminal"})
            assertTrue(shows(tab), tab);
    }

    @Test
    @Order(3)
    void aWrongPasswordStaysOnTheLoginView() throws Exception
    {
        connectToServer();
        DesktopTestSupport.logIn("admin", "wrong");

        // A rejected password shows the error and leaves exactly one LoginView.
        assertTrue(shows("User name or password incorrect"));
        LocatorJ._get(LoginView.class);
    }

    @Test
    @Order(4)
    void logoutReturnsToTheLoginViewAndClosesTheConnection() throws Exception
    {
        connectToServer();
        DesktopTestSupport.logIn("admin", PASSWORD);
        // The connection is taken from the session before logout, so its state can still be
        // checked afterwards.
        CommandConnection connection = VaadinSession.getCurrent().getAttribute(CommandConnection.class);

        // logout(false) is called on the view itself; the round trip then carries out the
        // navigation back to the login view.
        LocatorJ._get(DesktopView.class).logout(false);
        MockVaadin.clientRoundtrip();

        LocatorJ._get(LoginView.class);
        // The captured connection must be closed, not just taken out of the session.
        assertFalse(connection.isConnected());
    }
}
