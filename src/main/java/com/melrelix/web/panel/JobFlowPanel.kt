/*
 * Hosts a JobFlowElk chart as a layer, with a right-aligned icon menu in the footer that controls
 * it. Changes to enabled state, visibility and data are passed on to the chart. The chart reports
 * back through the Listener callbacks, which enable or disable the refresh and reset items. The
 * two runtime items act as one toggle, and exactly one of them is visible at a time.
 */
package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.component.JobFlowElk
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.melrelix.web.util.addItem
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.menubar.MenuBarVariant
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.orderedlayout.FlexComponent

/**
 * The Job Flow panel displays the jobs and their connections graphically
 * in a flow chart.
 */
class JobFlowPanel() : AbstractPanel(Intl.format("Job flow"), Icon.JOB_FLOW), JobFlowElk.Listener {

    private val jobFlow: JobFlowElk

    private val actionsMenu: MenuBar

    private val runtimeInvisible: MenuItem
    /**
     * These are lateinit because runtimeInvisible's click listener refers to them before they are
     * assigned; the listener only runs after init has set both.
     */
    private lateinit var runtimeVisible: MenuItem
    private lateinit var refreshButton: MenuItem
    private val showAllButton: MenuItem

    init {
        setId("job-flow-panel")
        justifyFooter(FlexComponent.JustifyContentMode.END)

        jobFlow = JobFlowElk()
        jobFlow.listener = this
        addLayer(jobFlow)

        actionsMenu = MenuBar()
        actionsMenu.setId("job-flow-panel-actions")
        actionsMenu.addThemeVariants(MenuBarVariant.LUMO_ICON)
        addFooterItem(actionsMenu)

        runtimeInvisible = actionsMenu.addItem(Icon.RUNTIME_INVISIBLE, "", Intl.format("Show last job runtime"))
        // The starting state mirrors jobFlow.showRuntime: with showRuntime false, only "Show" is
        // visible, and "Hide" and Refresh stay hidden.
        runtimeInvisible.isVisible = !jobFlow.showRuntime
        runtimeInvisible.addClickListener {
            runtimeInvisible.isVisible = false
            runtimeVisible.isVisible = true
            // Refresh is offered only while runtimes are shown, so it appears and disappears
            // together with the "Hide" item.
            refreshButton.isVisible = true
            jobFlow.showRuntime = true
        }

        runtimeVisible = actionsMenu.addItem(Icon.RUNTIME_VISIBLE, "", Intl.format("Hide last job runtime"))
        runtimeVisible.isVisible = jobFlow.showRuntime
        runtimeVisible.addClickListener {
            runtimeVisible.isVisible = false
            refreshButton.isVisible = false
            runtimeInvisible.isVisible = true
            jobFlow.showRuntime = false
        }

        refreshButton = actionsMenu.addItem(Icon.REFRESH, "", Intl.format("Refresh job flow"))
        refreshButton.isVisible = jobFlow.showRuntime
        refreshButton.addClickListener {
            jobFlow.refresh()
        }

        showAllButton = actionsMenu.addItem(Icon.EXPAND, "", Intl.format("Reset view"))
        showAllButton.addClickListener {
            jobFlow.showAll()
        }
    }

    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            // The setter passes the chart the value read back through super.data rather than the
            // raw argument, so the chart gets what the base class stored.
            jobFlow.data = data
        }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        jobFlow.setEnabled(enabled)
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        jobFlow.setVisible(visible)
    }

    override fun network(stale: Boolean) {
        // The chart's stale flag directly drives whether Refresh can be clicked.
        refreshButton.setEnabled(stale)
    }

    override fun viewport(resized: Boolean) {
        // Reset view stays disabled until the chart reports that the viewport has been resized.
        showAllButton.setEnabled(resized)
    }

}
