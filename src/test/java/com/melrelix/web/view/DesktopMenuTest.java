/*
 * Exercises the header menu of a mocked desktop logged in as admin, with a running server behind
 * it. menu clicks a caption and runs a roundtrip; text gathers the text of a component tree,
 * including hidden parts. Tests compare the About, Licenses and Limits windows with answers
 * queried over the connection. They also cover locking and unlocking, and the layout written to a
 * cookie and read back at the next login. The rest cover heartbeat threads after logout, a release
 * check against a temporary releases file, and announcements published on the cluster's topic.
 */
package com.melrelix.web.view;

import com.github.mvysny.kaributesting.mockhttp.MockRequest;
import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.melrelix.core.Configs;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Program;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.server.ServerProcess;
import com.melrelix.web.DesktopTestSupport;
import com.melrelix.web.component.ScreenLock;
import com.melrelix.web.component.Window;
import com.melrelix.web.data.DesktopBean;
import com.melrelix.web.data.PanelBean;
import com.melrelix.web.panel.TabsPanel;
import com.melrelix.web.util.Heartbeat;
import com.melrelix.web.util.Intl;
import com.melrelix.web.window.AboutWindow;
import com.melrelix.web.window.LicensesWindow;
import com.melrelix.web.window.LimitsWindow;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dnd.DropEvent;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinServletRequest;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;

import elemental.json.Json;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The desktop's header menus and windows, the screen lock, the layout kept in a cookie, the update
 * check and announcements, against a server.
 */
class DesktopMenuTest extends DesktopTestSupport
{
    /**
     * Group 1 is the cookie name, up to the first "=", and group 2 its value, up to the first ";".
     */
    private static final Pattern COOKIE = Pattern.compile("document\\.cookie = '([^=]+)=([^;]*);");

    @BeforeAll
    static void startServer() throws Exception
    {
        // No update check until the test of it asks for one.
        Configs.set("melrelix.updates.notify", "");
        // false is passed to start; the menu tests need only the server.
        start(false);
    }

    private static void menu(String caption)
    {
        ContextMenuKt._clickItemWithCaption(LocatorJ._get(MenuBar.class, spec -> spec.withId("desktop-view-menu-bar")), caption);
        MockVaadin.clientRoundtrip();
    }

    /** The texts of a component and all its descendants, shown or not (hidden tabs too). */
    private static String text(Component component)
    {
        // An Html component contributes its inner HTML, and any other its element's own text. Each
        // child follows after a newline, so a label and a value in sibling components appear
        // separated by blank lines.
        StringBuilder text = new StringBuilder(component instanceof Html ? ((Html) component).getInnerHtml() : component.getElement().getText());

        component.getChildren().forEach(child -> text.append('\n').append(text(child)));
        return text.toString();
    }

    private static void assertClosable(Window window)
    {
        // The first Button found in the window is taken as its close button.
        ButtonKt._click(LocatorJ._get(window, Button.class));
        MockVaadin.clientRoundtrip();
        assertFalse(window.isOpened());
    }

    /** The tabs of each frame of the desktop, in order. */
    private static List<List<String>> layout()
    {
        // The view is read into a DesktopBean, giving each frame's panel names in tab order.
        return new DesktopBean(LocatorJ._get(DesktopView.class)).getFrames().stream()
            .map(frame -> frame.getPanels().stream().map(PanelBean::getName).collect(Collectors.toList())).collect(Collectors.toList());
    }

    private static void logInAgain()
    {
        logIn("admin", PASSWORD);
        // Fails unless the desktop view is shown after the login.
        LocatorJ._get(DesktopView.class);
    }

    private static void unlock(String password)
    {
        // Fails unless the lock screen is showing.
        LocatorJ._get(ScreenLock.class);
        LocatorJ._get(PasswordField.class, spec -> spec.withCaption("Password")).setValue(password);
        ButtonKt._click(LocatorJ._get(Button.class, spec -> spec.withText("Unlock")));
        MockVaadin.clientRoundtrip();
    }

    private static boolean notified(String text)
    {
        // Only notifications still present are searched.
        return NotificationsKt.getNotifications().stream().anyMatch(n -> text(n).contains(text));
    }

    @Test
    void theHeaderMenusOpenWindowsWithTheirContentsThatCanBeClosed() throws Exception
    {
        menu("About");
        AboutWindow about = LocatorJ._get(AboutWindow.class);
        String text = text(about);
        assertTrue(text.contains(Program.getName()) && text.contains(Program.getVersion().toString()), text);
        for (Program.Credit credit : Program.getCredits())
            assertTrue(text.contains(credit.getName()), credit.getName());
        assertClosable(about);

        menu("Licenses");
        LicensesWindow licenses = LocatorJ._get(LicensesWindow.class);
        text = text(licenses);
        License license = ((LicenseQuery.Response) connection().sendReceive(new LicenseQuery(LicenseQuery.Type.SERVER))).getLicense();
        // Each license row appears as its label, a blank line and its value.
        for (Object[] row : license.toTable().getRows())
            assertTrue(text.contains(row[0] + "\n\n" + row[1]), row[0] + ": " + row[1] + " in " + text);
        assertClosable(licenses);

        menu("Limits");
        LimitsWindow limits = LocatorJ._get(LimitsWindow.class);
        text = text(limits);
        Limit limit = ((LimitQuery.Response) connection().sendReceive(new LimitQuery(LimitQuery.Type.SERVER))).getLimit();
        assertTrue(text.contains("admin"), text);
        // Limits appear as used / maximum, for example "Jobs\n\n3 / 10".
        assertTrue(text.contains("Jobs\n\n" + limit.getJobs() + " / " + limit.getMaxJobs()), text);
        assertTrue(text.contains("Jobs/day\n\n" + limit.getExecutions() + " / " + limit.getMaxExecutions()), text);
        // The daily executions reset at the server's next midnight, shown in the user's time zone.
        assertTrue(text.contains("Jobs/day resets\n\n" + Intl.INSTANCE.format(limit.getExecutionsEpoch(), null, false)), text);
        assertClosable(limits);

        // Logging out closes a window left open, and keeps no record of the windows of the UI.
        menu("About");
        about = LocatorJ._get(AboutWindow.class);
        UI ui = UI.getCurrent();
        menu("Logout");
        assertFalse(about.isOpened());
        // Reflection reads Window's static instances map, which is keyed by UI, to check that
        // logging out left no entry for this UI.
        Field records = Window.class.getDeclaredField("instances");
        records.setAccessible(true);
        assertFalse(((Map<?, ?>) records.get(null)).containsKey(ui));
    }

    @Test
    void theLockedDesktopUnlocksOnlyWithTheUsersPassword()
    {
        menu("Lock desktop");
        LocatorJ._get(ScreenLock.class);

        unlock("wrong");
        assertTrue(notified("Incorrect password"));
        LocatorJ._get(ScreenLock.class);

        unlock(PASSWORD);
        // A correct password removes the lock, and the connection stays authenticated.
        LocatorJ._assertNone(ScreenLock.class);
        assertTrue(connection().isAuthenticated());

        // Three wrong passwords (melrelix.connection.unlock.attempts) log the user out.
        menu("Lock desktop");
        for (int i = 0; i < 3; i++)
            unlock("wrong");
        assertTrue(notified("Too many password failures"));
        // After too many failures the login view is shown instead of the desktop.
        LocatorJ._get(LoginView.class);
    }

    @Test
    void theCookieCarriesAMovedTabIntoTheNextLoginAndResetDesktopRestoresTheDefaultLayout()
    {
        List<List<String>> initial = layout();
        UI ui = UI.getCurrent();
        // Discards earlier scripts, so that only those caused by the drop remain.
        ui.getInternals().dumpPendingJavaScriptInvocations();

        // Drag the terminal tab onto the left side of the explorer tab, as the browser reports it.
        Tab terminal = LocatorJ._get(Tab.class, spec -> spec.withId("terminal-panel-tab"));
        Tab explorer = LocatorJ._get(Tab.class, spec -> spec.withId("explorer-panel-tab"));
        // The drop needs an active drag source. The desktop then asks the browser which side of
        // the target was hit, and the pending call is completed with "L", as a browser would
        // answer.
        ui.getInternals().setActiveDragSourceComponent(terminal);
        ComponentUtil.fireEvent(explorer, new DropEvent<>(explorer, true, "move"));
        ui.getInternals().dumpPendingJavaScriptInvocations().stream()
            .filter(js -> js.getInvocation().getExpression().contains("bc_drop.H"))
            .forEach(js -> js.complete(Json.create("L")));
        MockVaadin.clientRoundtrip();
        // Frame 0 now holds terminal before explorer, and frame 2 no longer holds terminal.
        assertEquals(List.of("terminal-panel", "explorer-panel"), layout().get(0));
        assertFalse(layout().get(2).contains("terminal-panel"));

        // The layout cookie that the desktop wrote to the browser last
        String cookie = null;
        // The last cookie write wins, since it holds the layout after the move.
        for (PendingJavaScriptInvocation js : ui.getInternals().dumpPendingJavaScriptInvocations())
            if (js.getInvocation().getExpression().startsWith("document.cookie"))
                cookie = js.getInvocation().getExpression();
        assertTrue(cookie != null);
        Matcher matcher = COOKIE.matcher(cookie);
        assertTrue(matcher.find(), cookie);

        // The browser sends it back when the user logs in again.
        menu("Logout");
        ServletRequest request = (VaadinServletRequest) VaadinRequest.getCurrent();
        // The current request is unwrapped down to the mock, so that the cookie is sent with the
        // next login.
        while (request instanceof ServletRequestWrapper)
            request = ((ServletRequestWrapper) request).getRequest();
        ((MockRequest) request).addCookie(new Cookie(matcher.group(1), matcher.group(2)));
        logInAgain();
        assertEquals(List.of("terminal-panel", "explorer-panel"), layout().get(0));

        // Reset desktop moves the selected terminal tab away: each frame keeps a tab selected.
        terminal = LocatorJ._get(Tab.class, spec -> spec.withId("terminal-panel-tab"));
        ((Tabs) terminal.getParent().orElseThrow()).setSelectedTab(terminal);
        menu("Reset desktop");
        assertEquals(initial, layout());
        for (TabsPanel frame : LocatorJ._find(TabsPanel.class))
        {
            // After the reset, each frame's selected tab must map to a visible component.
            Component shown = frame.getTabComponents().get(frame.getTabs().getSelectedTab());
            assertTrue(shown != null && shown.isVisible(), frame.getTabs().getSelectedTab() + " in " + layout());
        }
    }

    /** The threads that keep the desktops' heartbeats going. */
    private static Set<Thread> heartbeats()
    {
        // A heartbeat thread is recognized by a ClientHeartbeat frame in its stack.
        return Thread.getAllStackTraces().entrySet().stream()
            .filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(Heartbeat.ClientHeartbeat.class.getName())))
            .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    void theHeartbeatOfADesktopLeftAtLogoutStops() throws Exception
    {
        // Waits until at least one heartbeat runs, so there is something to watch stop.
        assertTrue(ServerProcess.waitFor(() -> !heartbeats().isEmpty(), ServerProcess.START_MS));
        Set<Thread> beating = heartbeats();

        menu("Logout");
        logInAgain();

        // The threads seen before logout must all end within 10 s, though the new login may start
        // threads of its own.
        assertTrue(ServerProcess.waitFor(() -> beating.stream().noneMatch(Thread::isAlive), 10_000));
    }

    @Test
    void anAdministratorIsToldOfANewReleaseInTheTerminal() throws Exception
    {
        Path releases = Files.createTempFile("releases", ".txt");
        // 99.1.0 is newer than the running version, so it should be announced.
        Files.writeString(releases, "1.0.0\n99.1.0\n");
        Configs.set("melrelix.url.releases", releases.toUri().toString());
        Configs.set("melrelix.updates.notify", "admin");
        try
        {
            // Clears the version recorded for admin, so the notice is not suppressed as already
            // shown.
            Hazelcast.getUserCache(connection().getHazelcast()).remove("admin");
            menu("Logout");
            logInAgain();

            // Logging in again triggers the check; the notice reaches the terminal asynchronously.
            assertTrue(ServerProcess.waitFor(() -> {
                MockVaadin.clientRoundtrip();
                return LocatorJ._find(Component.class, spec -> spec.withId("terminal-panel-output")).stream().anyMatch(output -> text(output).contains("99.1.0"));
            }, ServerProcess.START_MS));
            String text = text(LocatorJ._get(Component.class, spec -> spec.withId("terminal-panel-output")));
            assertTrue(text.contains("MelreLix is running an old version:") && text.contains("is available to install"), text);
            // The terminal tab is brought forward to show the notice.
            assertTrue(LocatorJ._get(Tab.class, spec -> spec.withId("terminal-panel-tab")).isSelected());
            // Told once per version: the version is recorded in the cluster's user cache.
            assertEquals("99.1.0", new JSONObject((String) Hazelcast.getUserCache(connection().getHazelcast()).get("admin")).getString(DesktopView.JSON_LATEST_VERSION));
        }
        finally
        {
            // Restored in finally, so later tests see no update check even if this one fails.
            Configs.set("melrelix.updates.notify", "");
            Files.delete(releases);
        }
    }

    @Test
    void anAnnouncementIsShownAsANotificationOfItsLevel() throws Exception
    {
        // WARN level, with a message of two lines.
        Hazelcast.getAnnouncementTopic(connection().getHazelcast()).publish(new Announcement(Announcement.Level.WARN, "Down at noon\nfor 10 min"));

        assertTrue(ServerProcess.waitFor(() -> {
            MockVaadin.clientRoundtrip();
            return notified("Down at noon");
        }, ServerProcess.START_MS));
        Notification notification = NotificationsKt.getNotifications().stream().filter(n -> text(n).contains("Down at noon")).findFirst().get();
        assertTrue(text(notification).contains("for 10 min"));
        // The warning level maps to the bc-warning theme.
        assertTrue(notification.getThemeNames().contains("bc-warning"));
        // A non-zero duration makes the notification close on its own; Vaadin keeps a
        // zero-duration notification until it is closed.
        assertNotEquals(0, notification.getDuration());
    }
}
