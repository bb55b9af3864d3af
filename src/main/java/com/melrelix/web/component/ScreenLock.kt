/*
 * Draws a full-size overlay that blocks the desktop view until the password is confirmed again
 * over a CommandConnection. The connection and the message live as a State in the Vaadin session,
 * so a freshly built lock shows itself whenever that state exists. show stores the state and
 * reveals the overlay. unlock clears the state on success. After too many failures, a closed
 * connection or a missing state, it falls back to logout. rearm undoes the stacking and button
 * changes that logout makes.
 */
package com.melrelix.web.component

import com.melrelix.core.Configs
import com.melrelix.core.Program
import com.melrelix.messaging.CommandConnection
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.util.session
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.ShortcutEventListener
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Image
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.value.ValueChangeMode

class ScreenLock(private val desktopView: DesktopView) : Div() {

    /**
     * Bean for the binder. Reading a fresh Item clears the password field.
     */
    data class Item(var password: String = "")

    /**
     * Stored in the session under its own class as the key. A non-null value means the screen is
     * locked.
     */
    data class State(var connection: CommandConnection?, var message: String?)

    /**
     * Failures left before a forced logout, for example 3 means the third wrong password logs out.
     * The config value must be a Number or the cast fails. It is reloaded on each show.
     */
    private var unlockAttempts = (Configs.get("melrelix.connection.unlock.attempts") as Number).toInt()
    private val dialog: Div
    private val logo: Image
    private val messageSection: Div
    private val messageText: Span
    private val inputSection: Div
    private val passwordField: PasswordField
    private val actionsSection: HorizontalLayout
    private val unlockButton: Button
    private val logoutButton: Button
    private val binder = Binder(Item::class.java)

    init {
        addClassName("bc-screen-lock")
        // 199 keeps the overlay above the desktop. logout drops it to 190 and rearm restores 199.
        style.set("z-index", "199")
        setSizeFull()

        dialog = Div()
        dialog.addClassName("bc-dialog")
        add(dialog)

        logo = Image("images/logo-splash.svg", Intl.format("MelreLix logo"))
        Tooltip.set(logo, Program.getVersion().toString())
        dialog.add(logo)

        messageSection = Div()
        messageSection.addClassName("bc-message")
        dialog.add(messageSection)

        messageText = Span()
        messageSection.add(messageText)

        inputSection = Div()
        inputSection.addClassName("bc-inputs")
        dialog.add(inputSection)

        passwordField = PasswordField(Intl.format("Password"))
        passwordField.setWidthFull()
        passwordField.isRevealButtonVisible = false
        // EAGER makes the binder re-check on every keystroke, so the unlock button enables as soon
        // as something is typed.
        passwordField.valueChangeMode = ValueChangeMode.EAGER
        // Typing closes any open notification, such as the previous "Incorrect password".
        passwordField.addInputListener {
            Notify.closeAll()
        }
        passwordField.clear()
        inputSection.add(passwordField)

        actionsSection = HorizontalLayout()
        actionsSection.addClassName("bc-actions")
        dialog.add(actionsSection)

        unlockButton = Button(Intl.format("Unlock"))
        unlockButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        // Disabled on click so a second click cannot start another authentication while one is
        // running.
        unlockButton.isDisableOnClick = true
        unlockButton.addClickListener { unlock() }
        actionsSection.add(unlockButton)

        logoutButton = Button(Intl.format("or Log out"))
        val environment = Configs.get("melrelix.environment.name") as String
        if (environment.isNotBlank()) {
            // The environment name is added only when the config value is not blank.
            logoutButton.setText(Intl.format("or Log out of %1\$s", environment))
        }
        logoutButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY)
        logoutButton.isDisableOnClick = true
        logoutButton.addClickListener { logout() }
        actionsSection.add(logoutButton)

        // asRequired makes an empty password invalid, and the status listener below keeps the
        // unlock button disabled in that case.
        binder.forField(passwordField).asRequired().bind("password")

        binder.addStatusChangeListener {
            unlockButton.isEnabled = binder.isValid
        }
        binder.readBean(Item())
        // Restores the message and visibility from the session, so a lock rebuilt after navigation
        // stays shown.
        state?.also {
            messageText.text = it.message
        }
        isVisible = state != null

        // Enter in the password field clicks the button on the client only while the input is
        // valid. The same click listener and disable-on-click then apply as for a mouse click.
        val registration = Shortcuts.addShortcutListener(this, ShortcutEventListener {
            if (binder.isValid) {
                access {
                    unlockButton.clickInClient()
                }
            }
        }, Key.ENTER)
        registration.listenOn(passwordField)
    }

    fun rearm() {
        access {
            style.set("z-index", "199")
            logoutButton.isEnabled = true
        }
    }

    /**
     * The getter reads the current UI's session. The setter writes only while attached, so a
     * detached lock leaves the session unchanged.
     */
    private var state: State?
        get() {
            return UI.getCurrent().session.getAttribute(State::class.java)
        }
        set(value) {
            if (isAttached) {
                access {
                    session()?.setAttribute(State::class.java, value)
                }
            }
        }

    fun show(connection: CommandConnection?, message: String?) {
        // A lock that is already visible keeps its first message and attempt count.
        if (isVisible) {
            return
        }
        val state = State(connection, message)
        this.state = state
        if (isAttached) {
            ui.orElse(UI.getCurrent())?.also { ui ->
                ui.access {
                    unlockAttempts = (Configs.get("melrelix.connection.unlock.attempts") as Number).toInt()
                    messageText.text = state.message
                    passwordField.focus()
                    binder.readBean(Item())
                    isVisible = true
                    // Push sends the changes to the browser at once instead of waiting for the
                    // next client request.
                    ui.push()
                }
            }
        }
    }

    private fun logout() {
        access {
            style.set("z-index", "190")
            desktopView.logout(true)
        }
    }

    private fun unlock() {
        val state = this.state
        if (state != null) {
            val connection = state.connection
            if (connection?.isConnected == true) {
                if (connection.authenticate(passwordField.value)) {
                    this.state = null
                    super.setVisible(false)
                    desktopView.checkForUpdates()
                    return
                } else {
                    // Once the count reaches zero, the user is logged out.
                    unlockAttempts--
                    if (unlockAttempts <= 0) {
                        Notify.error(Intl.format("Too many password failures"))
                        logout()
                    } else {
                        Notify.error(Intl.format("Incorrect password"))
                    }
                }
            } else {
                Notify.error(Intl.format("Connection closed"))
                logout()
            }
        } else {
            Thread.dumpStack()
            Notify.error(Intl.format("Unknown state"))
            logout()
        }
        // Reached only after a failure. A success returns above, so the field is cleared and
        // refocused for another try.
        binder.readBean(Item())
        passwordField.focus()
    }

}
