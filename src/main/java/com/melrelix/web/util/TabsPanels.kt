/*
 * Keeps a list of tab panels and finds, shows, hides, selects and moves tabs across all of them.
 * Each panel made by addPanel forwards its own state changes to the shared listeners. A tab's
 * place is held as a Location of panel, index and tab. Moving a tab either reorders it inside one
 * panel or hands both the tab and its component to another panel. Each completed move fires one
 * state change.
 */
package com.melrelix.web.util

import com.melrelix.web.panel.AbstractPanel
import com.melrelix.web.panel.TabsPanel
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.tabs.Tab

class TabsPanels {

    @Suppress("MemberVisibilityCanBePrivate")
    data class Location(@Suppress("unused") val panel: TabsPanel, @Suppress("unused") val index: Int, val tab: Tab? = null)

    private val panels = mutableListOf<TabsPanel>()

    val listeners = StateChangeListener()

    fun addPanel(dragDrop: Boolean = true): TabsPanel {
        /**
         * With drag and drop off, the panel gets null in place of a move callback.
         */
        val panel = TabsPanel(if (dragDrop) this::moveTab else null)
        panel.listeners.add { listeners.stateChanged() }
        panels.add(panel)
        return panel
    }

    fun getPanel(panel: AbstractPanel) = getPanel(TabsPanel.getTabId(panel))

    /**
     * Matches on the tab's element id among the panel's tab-component keys and returns the first
     * hit, or null. The index comes from panel.tabs and is -1 if the tab is not in that list.
     */
    private fun getPanel(tabId: String) = panels.firstNotNullOfOrNull { panel ->
        panel.tabComponents.keys.firstNotNullOfOrNull { tab ->
            if (tab.id.orElse(null) == tabId)
                Location(panel, panel.tabs.indexOf(tab), tab)
            else
                null
        }
    }

    @Suppress("unused")
    private fun getPanel(tab: Tab) = panels.firstNotNullOfOrNull { panel ->
        panel.tabs.indexOf(tab).takeIf { it >= 0 }?.let { index -> Location(panel, index, tab) }
    }

    fun show(component: Component) {
        setVisible(component, true)
    }

    fun hide(component: Component) {
        setVisible(component, false)
    }

    fun setVisible(component: Component, visible: Boolean) {
        // any stops at the first panel that reports it handled the component, so at most one panel
        // changes the component's visibility.
        panels.any { panel -> panel.setVisible(component, visible) }
    }

    @Suppress("unused")
    fun moveTab(sourceId: String, panelIndex: Int, panelPosition: Int) = // Position between tabs
            moveTab(getPanel(TabsPanel.getTabId(sourceId)), panels.getOrNull(panelIndex)?.let { Location(it, panelPosition) })

    @Suppress("unused")
    private fun moveTab(tab: Tab, targetTab: Tab, before: Boolean) = // Drag and drop handler
            moveTab(getPanel(tab), getPanel(targetTab), before)

    private fun moveTab(source: Location?, target: Location?, before: Boolean = true) {
        if (source != null && target != null) {
            // Location is a data class, so this compares panel, index and tab; a target built
            // without a tab never equals a real source.
            if (source != target && source.tab != null) {
                var offset = if (before) 0 else 1
                // Read before removal, because removing the tab can change the panel's selection.
                val makeVisible = source.panel.tabs.selectedTab == source.tab
                if (source.panel == target.panel) {
                    // Simple reordering
                    source.panel.tabs.let {
                        it.remove(source.tab)
                        // The removal shifts later tabs left by one. Example: the source is at 1
                        // and the target at 3, with before true; offset drops from 0 to -1, so the
                        // tab is inserted at 2, just ahead of the tab that was at 3.
                        if (source.index < target.index)
                            offset--
                        it.addComponentAtIndex(target.index + offset, source.tab)
                    }
                } else {
                    // The component must be taken out of the source map before the tab moves,
                    // because addTab on the target needs it.
                    source.panel.tabComponents.remove(source.tab)?.let { component ->
                        source.panel.removeTab(source.tab)
                        target.panel.addTab(source.tab, component, target.index + offset)
                    }
                }
                if (makeVisible)
                    target.panel.tabs.selectedTab = source.tab
                listeners.stateChanged()
            }
        }
    }

    /**
     * Returns true once some panel accepts the selection; later panels are not tried.
     */
    fun select(panelId: String, notifyListeners: Boolean) = panels.any { panel -> panel.select(panelId, notifyListeners) }

    fun select(component: Component, notifyListeners: Boolean = true) = panels.any { panel -> panel.select(component, notifyListeners) }
}
