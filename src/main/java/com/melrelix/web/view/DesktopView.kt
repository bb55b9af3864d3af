/*
 * Builds the main desktop screen of the web UI: a header with logo, environment name and menus,
 * above three tabbed split columns that hold the explorer, editor, output, history, flow and
 * terminal tabs. The constructor only assembles and cross-wires the components. Data starts to
 * flow when beforeEnter finds a connected CommandConnection in the session and setConnection gives
 * one shared NameData to every panel, then starts the heartbeat, connection and announcement
 * listeners. Selections go through NameData and come back to confirmSelection and nameSelected,
 * which guard unsaved edits and bring the matching tab forward. Once set-up is done, the layout is
 * written to a cookie on every tab or splitter change, and it is read back on entry.
 */
package com.melrelix.web.view

import com.melrelix.cli.CommandOutput
import com.melrelix.core.Configs
import com.melrelix.core.Name
import com.melrelix.core.Updates
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Connection
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.Announcement
import com.melrelix.messaging.message.LicenseQuery
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ScreenLock
import com.melrelix.web.component.SplitPanel
import com.melrelix.web.component.Window
import com.melrelix.web.data.DesktopBean
import com.melrelix.web.data.NameData
import com.melrelix.web.data.NameData.ConfirmSelectionListener
import com.melrelix.web.data.NameData.SelectListener
import com.melrelix.web.data.NameData.Selected
import com.melrelix.web.data.NameData.Type
import com.melrelix.web.panel.CalendarPanel
import com.melrelix.web.panel.ExplorerPanel
import com.melrelix.web.panel.HistoryPanel
import com.melrelix.web.panel.JobFlowPanel
import com.melrelix.web.panel.JobOutputPanel
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.panel.PropertiesPanel
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.panel.TerminalPanel
import com.melrelix.web.route.Default
import com.melrelix.web.route.flag.Logout
import com.melrelix.web.util.CookieUtils
import com.melrelix.web.util.Heartbeat
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Modifiers
import com.melrelix.web.util.Notify
import com.melrelix.web.util.PageUtils
import com.melrelix.web.util.TabsPanels
import com.melrelix.web.util.access
import com.melrelix.web.util.addBodyClass
import com.melrelix.web.window.AboutWindow
import com.melrelix.web.window.LicensesWindow
import com.melrelix.web.window.LimitsWindow
import com.hazelcast.core.Message
import com.hazelcast.core.MessageListener
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dependency.CssImport
import com.vaadin.flow.component.dependency.JsModule
import com.vaadin.flow.component.dependency.StyleSheet
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.BeforeEnterObserver
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The CssImport entries with themeFor are injected into the shadow DOM of the named Vaadin
 * component, and those without it apply to the page. The material symbols sheet is listed both
 * ways so that it reaches the menu bar's shadow DOM too.
 */
@Route("desktop")
@PageTitle("MelreLix | Desktop")
@JsModule("@vaadin/vaadin-lumo-styles/utility.js")
@CssImport.Container(value = [
    CssImport("./styles/bc-styles.css", include = "lumo-utility"),
    CssImport(value = "./styles/bc-button.css", themeFor = "vaadin-button"),
    CssImport(value = "./styles/bc-checkbox.css", themeFor = "vaadin-checkbox"),
    CssImport(value = "./styles/bc-combo-box.css", themeFor = "vaadin-combo-box"),
    CssImport(value = "./styles/bc-date-picker.css", themeFor = "vaadin-date-picker"),
    CssImport(value = "./styles/bc-date-time-picker.css", themeFor = "vaadin-date-time-picker-date-picker"),
    CssImport(value = "./styles/bc-dialog-overlay.css", themeFor = "vaadin-dialog-overlay"),
    CssImport(value = "./styles/bc-integer-field.css", themeFor = "vaadin-integer-field"),
    CssImport(value = "./styles/bc-form-item.css", themeFor = "vaadin-form-item"),
    CssImport(value = "./styles/bc-details.css", themeFor = "vaadin-details"),
    CssImport(value = "./styles/bc-grid.css", themeFor = "vaadin-grid"),
    CssImport(value = "./styles/bc-menu-bar.css", themeFor = "vaadin-menu-bar"),
    CssImport(value = "./styles/material-symbols.css"),
    CssImport(value = "./styles/material-symbols.css", themeFor = "vaadin-menu-bar"),
    CssImport(value = "./styles/bc-notification-card.css", themeFor = "vaadin-notification-card"),
    CssImport(value = "./styles/bc-radio-button.css", themeFor = "vaadin-radio-button"),
    CssImport(value = "./styles/bc-radio-group.css", themeFor = "vaadin-radio-group"),
    CssImport(value = "./styles/bc-select.css", themeFor = "vaadin-select"),
    CssImport(value = "./styles/bc-text-area.css", themeFor = "vaadin-text-area"),
    CssImport(value = "./styles/bc-text-field.css", themeFor = "vaadin-text-field"),
    CssImport(value = "./styles/bc-time-picker.css", themeFor = "vaadin-time-picker"),
])
/**
 * StyleSheet entries are linked into the page as plain static files, not bundled like the
 * CssImport entries above.
 */
@StyleSheet.Container(value = [
    StyleSheet("fonts/MelreLix/style.css"),
    StyleSheet("fonts/fontawesome-free-5.15.4-web/css/all.min.css"),
    StyleSheet("fonts/MaterialSymbols/index.css"),
    StyleSheet("fonts/Roboto-Mono/css/fonts.css"),
])
/**
 * Registers itself with NameData in setConnection as both the select listener and the
 * confirm-selection listener, so every name selection passes through this view.
 */
class DesktopView: Div(), BeforeEnterObserver, SelectListener, ConfirmSelectionListener {
    // Stays null until beforeEnter finds a connected session connection; the menu actions and
    // checkForUpdates do nothing while it is null.
    private var connection: CommandConnection? = null
    private var data: NameData? = null
    // Layout captured from the freshly built desktop before the cookie is applied; "Reset desktop"
    // reloads it.
    private var defaultState: DesktopBean? = null
    // Set only at the end of a successful beforeEnter, so the listener-driven saveState calls
    // fired while building and restoring the layout do not overwrite the stored cookie.
    private var inited = false
    // Holds the keyboard modifier state reported by the browser; it is also stored in the session
    // under its class so other components of the same session can look it up.
    private val modifiers: Modifiers
    private val header: Div
    private val logo: Span
    private val menuBar: MenuBar
    internal val tabsPanels: TabsPanels
    // Holds the three TabsPanel columns added in init; code below addresses them as panels[0], [1]
    // and [2] in that order.
    val panels: SplitPanel
    private val explorerPanel: ExplorerPanel
    private val jobPanel: JobPanel
    private val calendarPanel: CalendarPanel
    private val propertiesPanel: PropertiesPanel
    private val jobOutputPanel: JobOutputPanel
    private val historyPanel: HistoryPanel
    private val jobFlowPanel: JobFlowPanel
    internal val terminalPanel: TerminalPanel
    private val screenLock: ScreenLock

    init {
        setId(ID)
        addClassName("bc-desktop-view")

        // The casts here expect each config key to hold a value of exactly this type; a missing or
        // differently typed value makes construction throw.
        val theme = Configs.get("melrelix.environment.theme") as String
        if (!theme.isBlank()) {
            // For example, the theme "dark" adds the body class "bc-dark".
            addBodyClass(this, "bc-$theme")
        }
        val flat = Configs.get("melrelix.web.flat") as Boolean
        if (flat) {
            addClassName("bc-flat")
        }

        setSizeFull()

        // keep context menus open on outside clicks while preventContextMenuClose is set
        UI.getCurrent().element.executeJs("if (!this.preventContextMenuCloseListener) {  this.preventContextMenuCloseListener = function(e){ console.warn(e); this.preventContextMenuClose && e.stopPropagation() };  this.addEventListener('items-outside-click', this.preventContextMenuCloseListener, true);};")

        modifiers = Modifiers()
        add(modifiers)
        UI.getCurrent().session.setAttribute(Modifiers::class.java, modifiers)
        // Hands this view's element to the client-side bc_modifiers function; modifiersChanged
        // below is the server method the client can call on this element.
        element.executeJs("bc_modifiers(\$0)", element)

        header = Div()
        header.addClassName("bc-header")
        add(header)

        logo = Icon.MELRELIX_LANDSCAPE.asComponent()
        logo.element.classList.add("bc-logo")
        header.add(logo)

        val environmentName = Configs.get("melrelix.environment.name") as String
        val environment = Span(environmentName)
        environment.addClassName("bc-text")
        header.add(environment)

        menuBar = MenuBar()
        menuBar.setId("$ID-menu-bar")
        menuBar.addThemeName("bc-header")
        menuBar.addClassName("bc-menu")
        // The menu listeners read connection only when clicked, so the menu can be built here,
        // before any connection is set.
        initMenuBar()
        header.add(menuBar)

        tabsPanels = TabsPanels()
        // Any tab change re-saves the layout, and so do splitter moves, registered below.
        tabsPanels.listeners.add { saveState() }

        panels = SplitPanel()
        panels.style["flex-grow"] = "1"
        panels.style["flex-shrink"] = "1"
        panels.setWidthFull()

        val panelA = tabsPanels.addPanel(true)
        panels.add(panelA)

        val panelB = tabsPanels.addPanel(true)
        panels.add(panelB)

        val panelC = tabsPanels.addPanel(true)
        panels.add(panelC)

        // The starting splitter positions come from integer config values; a stored layout read in
        // beforeEnter may replace them.
        panels.panels[0].setSplitterPosition((Configs.get("melrelix.web.panel.split.1") as Int).toDouble())
        panels.panels[1].setSplitterPosition((Configs.get("melrelix.web.panel.split.2") as Int).toDouble())
        panels.listeners.add { saveState() }
        add(panels)

        // The explorer gets references to the editor panels and to this view, so the selections it
        // makes can reach them.
        explorerPanel = ExplorerPanel()
        (panels[0] as TabsPanel).addTab(explorerPanel)

        jobPanel = JobPanel()
        jobPanel.desktopView = this
        explorerPanel.setJobPanel(jobPanel)
        explorerPanel.setDesktopView(this)
        (panels[1] as TabsPanel).addTab(jobPanel)

        calendarPanel = CalendarPanel()
        explorerPanel.setCalendarPanel(calendarPanel)
        (panels[1] as TabsPanel).addTab(calendarPanel)

        propertiesPanel = PropertiesPanel()
        explorerPanel.setPropertiesPanel(propertiesPanel)
        (panels[1] as TabsPanel).addTab(propertiesPanel)

        jobOutputPanel = JobOutputPanel()
        (panels[2] as TabsPanel).addTab(jobOutputPanel)
        jobPanel.jobOutputPanel = jobOutputPanel

        historyPanel = HistoryPanel()
        (panels[2] as TabsPanel).addTab(historyPanel)

        jobFlowPanel = JobFlowPanel()
        // Enabled again in beforeEnter, inside ui.access, once a connection has been set.
        jobFlowPanel.isEnabled = false
        (panels[2] as TabsPanel).addTab(jobFlowPanel)

        terminalPanel = TerminalPanel()
        (panels[2] as TabsPanel).addTab(terminalPanel)

        // Added last, so the lock is the final child of this view.
        screenLock = ScreenLock(this)
        add(screenLock)
    }

    // Passes the alt, control and shift state sent by the browser on to the shared Modifiers
    // component.
    @ClientCallable
    fun modifiersChanged(alt: Boolean, control: Boolean, shift: Boolean) {
        modifiers.modifiersChanged(alt, control, shift)
    }

    // Licenses and Limits open only while a connection exists. Reset desktop reloads defaultState,
    // and Lock desktop shows the screen lock with the current connection.
    private fun initMenuBar() {
        var menuItem = menuBar.addItem(Intl.format("Help"))
        menuItem.element.classList.add("bc-menu")
        var submenu = menuItem.subMenu
        var menuSubItem = submenu.addItem(Intl.format("Docs"))
        menuSubItem.addClickListener { PageUtils.open("/docs") }
        menuSubItem = submenu.addItem(Intl.format("About"))
        menuSubItem.addClickListener { AboutWindow().open() }

        menuItem = menuBar.addItem(Intl.format("User"))
        menuItem.element.classList.add("bc-menu")
        submenu = menuItem.subMenu
        menuSubItem = submenu.addItem(Intl.format("Licenses"))
        menuSubItem.addClickListener { connection?.let { LicensesWindow(it).open() } }
        menuSubItem = submenu.addItem(Intl.format("Limits"))
        menuSubItem.addClickListener { connection?.let { LimitsWindow(it).open() } }
        menuSubItem = submenu.addItem(Intl.format("Reset desktop"))
        menuSubItem.addClickListener { restoreState() }
        menuSubItem = submenu.addItem(Intl.format("Lock desktop"))
        menuSubItem.addClickListener { screenLock.show(connection, Intl.format("Locked by user")) }
        menuSubItem = submenu.addItem(Intl.format("Logout"))
        menuSubItem.addClickListener { logout() }
    }

    // Collects each editor tab that is both active and changed. With none, logout proceeds at
    // once; otherwise a dialog lists them, with "Discard" as its confirm button. For example, an
    // edited calendar "c1" and a clean job give the single line "Calendar c1". With screenLocked
    // set, the screen lock is re-armed from the same dialog listener.
    fun logout(screenLocked: Boolean = false) {
        val openChanges = mutableListOf<String>()
        if (calendarPanel.isActive && calendarPanel.isChanged) openChanges.add(Intl.format("Calendar ${calendarPanel.name}"))
        if (jobPanel.isActive && jobPanel.isChanged) openChanges.add(Intl.format("Job ${jobPanel.name}"))
        if (propertiesPanel.isActive && propertiesPanel.isChanged) openChanges.add(Intl.format("Properties ${propertiesPanel.name}"))
        if (openChanges.isNotEmpty()) {
            val confirm = ConfirmDialog(Intl.format("Unsaved changes"), openChanges.joinToString("\n"))
            confirm.confirmButton.text = Intl.format("Discard")
            confirm.addOpenedChangeListener {
                // Logs out only once the dialog has closed through its confirm button; any other
                // way of closing keeps the session.
                if (!it.isOpened && confirm.isConfirmed) {
                    finaliseLogout()
                }
                if (screenLocked) {
                    screenLock.rearm()
                }
            }
            confirm.open()
        } else {
            finaliseLogout()
        }
    }

    // Saves the layout first, while inited and connection are still set. It then leaves a Logout
    // flag in the session for the Default route before navigating there.
    private fun finaliseLogout() {
        saveState()
        val ui = UI.getCurrent()
        ui.session.setAttribute(Logout::class.java, Logout())
        ui.navigate(Default::class.java)
    }

    // Every panel gets the same NameData instance, so they all see one selection model. The two
    // listener objects are not kept in fields; each one registers itself with the connection or
    // its topic in its own init.
    private fun setConnection(connection: CommandConnection) {
        this.connection = connection
        data = NameData(connection, this)
        calendarPanel.data = data
        jobPanel.data = data
        jobFlowPanel.data = data
        jobOutputPanel.data = data
        historyPanel.data = data
        propertiesPanel.data = data
        terminalPanel.data = data
        explorerPanel.data = data
        data?.addSelectListener(this)
        data?.confirmSelectionListener = this
        add(Heartbeat(connection))
        ConnectionListener(connection)
        AnnouncementListener(connection)
    }

    fun selectPanel(panel: Component) {
        tabsPanels.select(panel, false)
    }

    // Looks up the type of the chosen name. If the editor for that type is active and has unsaved
    // changes, that tab is brought forward and a dialog is shown. Its confirm button reads
    // "Cancel" and keeps the edits; closing it any other way, such as "or discard", performs the
    // selection. For example, choosing a new job while the job tab has edits opens the dialog, and
    // "or discard" then calls d.select(selection, true). If there are no pending edits, or the
    // selection has no name, the selection happens at once; with no data, nothing happens.
    override fun confirmSelection(selection: Selected) {
        data?.let { d ->
            selection.name?.let { name ->
                var message = ""
                // Types other than job, calendar and property give no panel, so no check is made
                // and message stays unused.
                val panel = when (d.getType(name)) {
                    Type.JOB -> {
                        message = Intl.format("Job %1\$s", jobPanel.name)
                        jobPanel
                    }
                    Type.CALENDAR -> {
                        message = Intl.format("Calendar %1\$s", calendarPanel.name)
                        calendarPanel
                    }
                    Type.PROPERTY -> {
                        message = Intl.format("Properties %1\$s", propertiesPanel.name)
                        propertiesPanel
                    }
                    else -> {
                        null
                    }
                }
                if (panel != null && panel.isActive && panel.isChanged) {
                    selectPanel(panel)
                    val confirm = ConfirmDialog(Intl.format("Unsaved changes"), message)
                    confirm.confirmButton.text = Intl.format("Cancel")
                    confirm.cancelButton.text = Intl.format("or discard")
                    confirm.addOpenedChangeListener {
                        if (!it.isOpened && !confirm.isConfirmed) d.select(selection, true)
                    }
                    confirm.open()
                    return
                }
            }
            d.select(selection, true)
        }
    }

    // Brings forward the tab that edits the chosen type. A job only switches tabs when the job tab
    // is hidden; for example, a visible job output tab in the same column keeps the job tab behind
    // it.
    override fun nameSelected(selected: Selected) {
        when (selected.type) {
            Type.JOB -> {
                if (!jobPanel.isVisible) {
                    tabsPanels.getPanel(jobPanel)?.panel?.let { panel ->
                        // leave a visible job output or job flow tab in the same panel in front
                        if (!((jobOutputPanel.isVisible && tabsPanels.getPanel(jobOutputPanel)?.panel == panel)
                                    || (jobFlowPanel.isVisible && tabsPanels.getPanel(jobFlowPanel)?.panel == panel))) {
                            tabsPanels.select(jobPanel, false)
                        }
                    }
                }
            }
            Type.CALENDAR -> tabsPanels.select(calendarPanel, false)
            Type.PROPERTY -> tabsPanels.select(propertiesPanel, false)
            else -> { }
        }
    }

    // Without a connected CommandConnection in the session, the user is sent to LoginView.
    // Otherwise the view wires the connection and hides the history tab unless the session's early
    // access attribute is exactly true. It then captures the default layout before applying the
    // cookie, runs the license expiry check and the update check, and only then sets inited.
    override fun beforeEnter(event: BeforeEnterEvent?) {
        val ui = this.ui.orElse(UI.getCurrent())
        val connection = ui.session.getAttribute(CommandConnection::class.java)
        if (connection?.isConnected == true) {
            setConnection(connection)
            val earlyAccess = ui?.session?.getAttribute("MELRELIX_EARLY_ACCESS") == true
            if (!earlyAccess) {
                tabsPanels.hide(historyPanel)
            }
            defaultState = DesktopBean(this)
            readState()
            ui?.access {
                jobFlowPanel.isEnabled = true
            }
            // A warning setting of 0 or less skips the license query entirely; otherwise a
            // blocking LicenseQuery is sent, and either a non-empty expiry message or the failure
            // reason is shown as an error.
            if ((Configs.get("melrelix.license.expiry.warning") as Int) > 0) {
                val response = connection.sendReceive(LicenseQuery(LicenseQuery.Type.SERVER))
                if (response.result.wasSuccess()) {
                    val expiryMessage = (response as LicenseQuery.Response).license?.expiryMessage
                    if (!expiryMessage.isNullOrEmpty()) {
                        Notify.error(expiryMessage)
                    }
                } else {
                    Notify.error(Intl.format("Could not get server license: %1\$s", response.result.message))
                }
            }
            checkForUpdates()
            inited = true
        } else {
            ui?.access { ui.navigate(LoginView::class.java) }
        }
    }

    // With no cookie, the built-in layout stays as it is; a cookie that fails to decode leaves it
    // as well and shows a warning.
    private fun readState() {
        val state = CookieUtils.getCookieValue(LAYOUT_COOKIE)
        if (state != null) {
            try {
                loadState(Json.decodeFromString<DesktopBean>(state))
            } catch (e: Exception) {
                Notify.warning("Could not restore desktop", e.message)
            }
        }
    }

    private fun restoreState() {
        defaultState?.let { loadState(it) }
    }

    // Splitter positions are applied by index, and any splitter without a stored entry keeps its
    // position. Each stored tab is moved to its column and row. Names that are stored as tab
    // values and still exist are collected once each, and every column's selected tab name is
    // gathered. The names are then selected, then the tabs, and the explorer's name last. For
    // example, if two tabs store the same existing name "a.b", it is selected only once.
    private fun loadState(state: DesktopBean) {
        access(this) {
            panels.panels.forEachIndexed { i, panel ->
                state.splitters.getOrNull(i)?.let { splitter -> panel.setSplitterPosition(splitter) }
            }
            val nameSet = mutableSetOf<Name>()
            var explorer: Name? = null
            val selectedList = mutableListOf<String>()
            state.frames.forEachIndexed { frame, framePanels ->
                framePanels.panels.forEachIndexed { row, p ->
                    tabsPanels.moveTab(p.name, frame, row)
                    p.value?.let { v ->
                        val name = Name.parse(v)
                        if (data?.exists(name) == true) {
                            if (p.name == "explorer-panel") explorer = name // load explorer panel last
                            else if (!nameSet.contains(name)) nameSet.add(name)
                        }
                    }
                }
                framePanels.selected?.let { s -> selectedList.add(s) }
            }
            nameSet.forEach { data?.select(it) }
            selectedList.forEach { tabsPanels.select(it, true) }
            explorer?.let { data?.select(it) } // load explorer panel last
        }
    }

    // Does nothing until beforeEnter has finished and a connection exists; then the whole current
    // layout is stored as JSON in the layout cookie.
    private fun saveState() {
        if (inited && connection != null) {
            val state = DesktopBean(this)
            CookieUtils.setCookie(
                LAYOUT_COOKIE, Json.encodeToString(DesktopBean.serializer(), state)
            )
        }
    }

    // Runs on a background thread, and only for users who hold the role named by
    // melrelix.updates.notify; a blank role turns the check off. The per-user JSON kept in the
    // Hazelcast user cache records the last version already reported, and a missing entry counts
    // as "{}". When the compared version differs from that record and the server is not on it, a
    // callout is printed in the terminal tab, which is brought forward. The new version is
    // recorded either way. For example, a stored "1.2" with a newest version of "1.3" gives one
    // message, then "1.3" is stored and later logins stay silent.
    fun checkForUpdates() {
        connection?.let { c ->
            // Taken here, as the thread may reach access before this view is attached.
            val ui = this.ui.orElse(UI.getCurrent())
            thread {
                val user = c.user
                val userRole = Configs.get("melrelix.updates.notify") as String
                if (user != null && !userRole.isBlank() && user.hasUserRole(userRole)) {
                    val cache = Hazelcast.getUserCache(c.hazelcast)
                    val userData = JSONObject(cache.get(user.name) as String? ?: "{}")
                    val latestNotified = userData.optString(JSON_LATEST_VERSION, "")
                    val updates = Updates(c)
                    val notifyLatest = Configs.get("melrelix.updates.latest") as Boolean
                    // The version compared is the newest overall or the newest licensed, depending
                    // on melrelix.updates.latest.
                    val latest = if (notifyLatest) updates.latest.buildString else updates.latestLicensed.buildString
                    if (latestNotified != latest) {
                        if ((notifyLatest && !updates.isLatest()) || (!notifyLatest && !updates.isLatestLicensed())) {
                            ui?.access {
                                val message = CommandOutput(updates.getMessage(true))
                                message.addStyle("bc-callout")
                                terminalPanel.commandOutput(message)
                                tabsPanels.select(terminalPanel, false)
                            }
                        }
                        userData.put(JSON_LATEST_VERSION, latest)
                        cache.put(user.name, userData.toString())
                    }
                }
            }
        }
    }

    // Does nothing if the announcement topic is null. The first line becomes the caption and the
    // rest becomes the description. For example, "Down at noon\nfor 10 min\nthen back" gives the
    // caption "Down at noon" and the description "for 10 min\nthen back". The listener is removed
    // when the view is detached (a connection already shut down has dropped it).
    inner class AnnouncementListener(connection: CommandConnection): MessageListener<Announcement> {
        /**
         * The id returned by addMessageListener is what removeMessageListener needs in the detach
         * listener.
         */
        init {
            Hazelcast.getAnnouncementTopic(connection.hazelcast)?.let { topic ->
                val id = topic.addMessageListener(this)
                addDetachListener {
                    // Removes this detach listener itself, so a later detach of the same view does
                    // not run it again.
                    it.unregisterListener()
                    if (connection.hazelcast.lifecycleService.isRunning) topic.removeMessageListener(id)
                }
            }
        }

        /**
         * Hazelcast calls this outside the UI's request handling, so notifications are shown
         * through access on this view. Levels other than INFO and WARN are shown as errors.
         */
        override fun onMessage(message: Message<Announcement>) {
            val announcement = message.messageObject
            val messageLines = announcement.message.split("\n", limit = 2).iterator()
            val caption = messageLines.next()
            val description = if (messageLines.hasNext()) messageLines.next() else null
            access(this@DesktopView) {
                when (announcement.level) {
                    Announcement.Level.INFO -> Notify.info(caption, description)
                    Announcement.Level.WARN -> Notify.warning(caption, description)
                    else -> Notify.error(caption, description)
                }
            }
        }
    }

    // Becomes the connection's only listener by assigning itself, which replaces any earlier one.
    inner class ConnectionListener(private val connection: CommandConnection): Connection.ConnectionListener {
        init {
            this.connection.connectionListener = this
        }

        /**
         * When a connection comes back without authentication, the screen is locked until the user
         * signs in again.
         */
        override fun connected(reason: String?) {
            if (!connection.isAuthenticated) locked(Intl.format("Re-authenticate connection"))
        }

        /**
         * A lost connection is handled like a close, with a message naming the server.
         */
        override fun disconnected(reason: String?) {
            closed(Intl.format("Connection to %1\$s server lost", "MelreLix"))
        }

        /**
         * Clears itself from the connection first, so no further callbacks reach this view. Only
         * while the UI is attached does it close all open windows, show any non-empty reason,
         * navigate to LoginView and push, because the call does not come from a browser request.
         */
        override fun closed(reason: String?) {
            connection.connectionListener = null
            val ui = this@DesktopView.ui.orElse(UI.getCurrent())
            if (ui?.isAttached == true) {
                Window.closeAll()
                ui.access {
                    if (!reason.isNullOrEmpty()) Notify.error(reason)
                    ui.navigate(LoginView::class.java)
                    ui.push()
                }
            }
        }

        override fun locked(reason: String?) {
            screenLock.show(connection, reason)
        }
    }

    // ID also serves as the prefix for the menu bar's element id; JSON_LATEST_VERSION is the key
    // used in the per-user cache JSON.
    companion object {
        const val ID = "desktop-view"
        const val LAYOUT_COOKIE = "desktop-layout"
        const val JSON_LATEST_VERSION = "latestVersion"
    }
}
