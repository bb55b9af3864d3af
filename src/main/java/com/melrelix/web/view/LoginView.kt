/*
 * Vaadin login route that builds a user-name and password dialog, binds both fields to an Item
 * through a Binder, and opens a command connection through ConnectionManager when the form is
 * submitted. On success, the connection and the early-access flag are stored in the Vaadin session
 * before navigating to DesktopView. On failure, the form is cleared. Each arrival at the view
 * first tears down any session connection and user session, then reads the eap and user query
 * parameters to prefill the name and choose which field gets focus.
 */
package com.melrelix.web.view

import com.melrelix.core.Configs
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Program
import com.melrelix.messaging.CommandConnection
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ScreenLock
import com.melrelix.web.component.TextField
import com.melrelix.web.util.ConnectionManager
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.util.PageUtils
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.UserSession
import com.melrelix.web.util.addBodyClass
import com.vaadin.flow.component.ShortcutEventListener
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.dependency.StyleSheet
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Image
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.value.ValueChangeMode
import com.vaadin.flow.router.AfterNavigationEvent
import com.vaadin.flow.router.AfterNavigationObserver
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route
import com.vaadin.flow.server.VaadinSession
import org.apache.logging.log4j.Logger

@Route("login")
@PageTitle("MelreLix | Login")
@StyleSheet.Container(
    StyleSheet("fonts/MelreLix/style.css"),
    StyleSheet("fonts/fontawesome-free-5.15.4-web/css/all.min.css"),
    StyleSheet("fonts/MaterialSymbols/index.css"),
    StyleSheet("fonts/Roboto-Mono/css/fonts.css")
)
public class LoginView : Div(), AfterNavigationObserver {

    /**
     * Bean that the binder writes on submit. Its defaults are empty strings, so reading a fresh
     * Item leaves both required fields empty.
     */
    data class Item(
        var name: String = "",
        var password: String = ""
    )

    companion object {
        /**
         * Query-parameter key whose first value prefills the name field in afterNavigation.
         */
        const private val USER_NAME = "user"
    }

    private val logger: Logger = LogUtils.getLogger(LoginView::class.java)

    /**
     * Set only by whether the eap parameter is present, whatever its value, and copied into the
     * session by a successful login.
     */
    private var earlyAccess: Boolean = false

    /**
     * Only writeBean fills this instance. Resets read fresh Items instead, so clearing the form
     * never touches it.
     */
    private var user: Item

    private val dialog: Div

    private val logo: Image
    private val inputSection: Div
    private val nameField: TextField
    private val passwordField: PasswordField
    private val actionsSection: Div
    private val loginButton: Button
    private val version: Div

    private val binder: Binder<Item>
    private val enterListener: ShortcutEventListener

    init {
        setId("login-view")
        addClassName("bc-login-view")

        // The theme becomes a body class, for example dark gives bc-dark. A blank value adds no
        // class.
        val theme = Configs.get("melrelix.environment.theme") as String
        if (theme.isNotBlank()) {
            addBodyClass(this@LoginView, "bc-$theme")
        }

        val flat = Configs.get("melrelix.web.flat") as Boolean
        if (flat) {
            addClassName("bc-flat")
        }

        setSizeFull()

        Intl.init()

        user = Item()

        dialog = Div()
        dialog.addClassName("bc-dialog")
        add(dialog)

        logo = Image("images/logo-splash.svg", Intl.format("MelreLix logo"))
        Tooltip.set(logo, Program.getVersion().toString())
        dialog.add(logo)

        inputSection = Div()
        inputSection.addClassNames("bc-inputs")
        dialog.add(inputSection)

        nameField = TextField(Intl.format("User name"))
        nameField.setId("login-view-username")
        nameField.setWidthFull()
        // EAGER updates the value on every keystroke, so the binder status and the login button
        // follow typing immediately. The input listener closes open notifications as soon as the
        // user types.
        nameField.valueChangeMode = ValueChangeMode.EAGER
        nameField.addInputListener { Notify.closeAll() }
        inputSection.add(nameField)

        passwordField = PasswordField(Intl.format("Password"))
        passwordField.setId("login-view-password")
        passwordField.setWidthFull()
        passwordField.isRevealButtonVisible = false
        passwordField.valueChangeMode = ValueChangeMode.EAGER
        passwordField.addInputListener { Notify.closeAll() }
        inputSection.add(passwordField)

        actionsSection = Div()
        actionsSection.addClassName("bc-actions")
        dialog.add(actionsSection)

        loginButton = Button(Intl.format("Login"))
        loginButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        // Clicking disables the button. Only the status listener below re-enables it, when the
        // binder becomes valid.
        loginButton.isDisableOnClick = true
        loginButton.addClickListener { login() }
        actionsSection.add(loginButton)

        val environment = Configs.get("melrelix.environment.name") as String
        if (environment.isNotBlank()) {
            val span = Span()
            span.addClassName("bc-description")
            // Shows the environment under the button, for example staging renders as to staging.
            span.add(Intl.format("to %1\$s", environment))
            actionsSection.add(span)
        }

        version = Div()
        version.addClassName("bc-copyright")
        version.add(Span(Program.getVersion().toString()))
        val manual = Icon.MANUAL.asComponent()
        manual.addClickListener { PageUtils.open("/docs") }
        version.add(manual)
        add(version)

        binder = Binder(Item::class.java)
        binder.forField(nameField).asRequired().bind("name")
        binder.forField(passwordField).asRequired().bind("password")
        // Keeps the button enabled exactly while both required fields are non-empty.
        binder.addStatusChangeListener {
            loginButton.isEnabled = binder.isValid
        }
        binder.readBean(user)

        // Enter submits once both fields are valid, otherwise moves focus to the other field
        enterListener = ShortcutEventListener {
            // clickInClient goes through the same click path as the mouse, so disable-on-click and
            // login() apply.
            if (binder.isValid) {
                loginButton.clickInClient()
            }
            else if (it.source == nameField) {
                if (!nameField.isEmpty) {
                    passwordField.focus()
                }
            }
            else if (it.source == passwordField) {
                if (!passwordField.isEmpty) {
                    nameField.focus()
                }
            }
        }

        PageUtils.init()

        // Registered on the view but listening on both fields, so Enter acts only while focus is
        // in one of them; it.source tells which.
        val registration = Shortcuts.addShortcutListener(this, enterListener, Key.ENTER)
        registration.listenOn(nameField, passwordField)
    }

    private fun login() {
        // Reached only from the button, which is enabled only while the binder is valid.
        binder.writeBean(user)
        // A null result is treated as a failed login.
        val connection = ConnectionManager.connect(user.name, user.password)
        if (connection != null) {
            // Falls back to the current UI when the view is not attached. access runs the session
            // writes and the navigation under the session lock.
            val ui = getUI().orElse(UI.getCurrent())
            if (ui != null) {
                ui.access {
                    ui.session.setAttribute(CommandConnection::class.java, connection)
                    ui.session.setAttribute("MELRELIX_EARLY_ACCESS", earlyAccess)
                    ui.navigate(DesktopView::class.java)
                }
            }
        }
        else {
            // Clearing both fields makes the binder invalid, so the button that was disabled on
            // click stays disabled until both fields are typed again.
            binder.readBean(Item())
            nameField.focus()
        }
    }

    private fun logout() {
        // Without a current session, nothing is torn down, not even UserSession.
        val session = VaadinSession.getCurrent() ?: return

        val connection = session.getAttribute(CommandConnection::class.java)
        if (connection != null) {
            // The user is captured before close so it can be named in the error notice.
            connection.connectionListener = null
            val user = connection.user
            try {
                connection.close()
            }
            catch (e: Exception) {
                // A failing close is logged and reported, but the session attributes are still
                // cleared below.
                Localise.logError(logger, e, "Unexpected exception - %1\$s", e.message ?: "null")
                Notify.error("Unexpected exception", Intl.format("Disconnecting %1\$s - %2\$s", user.name, e.message ?: "null"))
            }
            // Removes the screen-lock state and the connection, so the session no longer holds
            // this connection.
            session.access { ->
                session.setAttribute(ScreenLock.State::class.java, null)
                session.setAttribute(CommandConnection::class.java, null)
            }
        }

        // Runs whether or not a connection was found.
        UserSession.close()
    }

    override fun afterNavigation(event: AfterNavigationEvent?) {
        // Every navigation here ends the previous login first.
        logout()

        earlyAccess = event?.location?.queryParameters?.parameters?.containsKey("eap") ?: false

        val userNames = event?.location?.queryParameters?.parameters?.get(USER_NAME)
        if (userNames != null) {
            // For example, login?user=alice prefills alice, leaves the password empty and focuses
            // the password field.
            binder.readBean(Item(userNames.first()))
            passwordField.focus()
        }
        else {
            binder.readBean(Item())
            nameField.focus()
        }
    }

}
