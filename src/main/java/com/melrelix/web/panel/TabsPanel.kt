/*
 * Shows a strip of tabs above a content area, where each real tab maps to one component that is
 * shown only while its tab is selected. The selection listener hides the previously selected tab's
 * component, shows the new one, focuses it if it is a panel, and then tells the state listeners. A
 * transparent placeholder tab stays in the strip while no real tab exists. When a move callback is
 * given, each tab added with a label becomes both a drag source and a drop target. The select
 * methods switch the notify flag off so that listeners fire at most once per call.
 */
package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.StateChangeListener
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dnd.DropEvent
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import java.util.Optional

class TabsPanel @JvmOverloads constructor(
    private val moveTab: ((Tab, Tab, Boolean) -> Unit)? = null,
) : Div() {
    /**
     * A LinkedHashMap keeps tabs in insertion order; the placeholder is never a key, so its size
     * counts only real tabs.
     */
    val tabComponents: MutableMap<Tab, Component> = LinkedHashMap()
    val listeners = StateChangeListener(this)
    val tabs: Tabs
    private val emptyTab: Tab
    val content: Div
    /**
     * This is false only while select(component) changes the tab, so the change listener skips its
     * own notification then.
     */
    private var notifySelection = true

    init {
        style.set("display", "flex")
        style.set("flex-flow", "column")

        setSizeFull()
        tabs = Tabs()
        tabs.style.set("flex", "0 1 auto")
        // The placeholder has no entry in the map, so selecting it or coming from it finds no
        // component and nothing is shown or hidden.
        tabs.addSelectedChangeListener { event: Tabs.SelectedChangeEvent ->
            if (event.previousTab != null) {
                val previousTabComponent = this.tabComponents[event.previousTab]
                previousTabComponent?.isVisible = false
            }
            val tabComponent = this.tabComponents[event.selectedTab]
            if (tabComponent != null) {
                tabComponent.isVisible = true
                if (tabComponent is AbstractPanel) {
                    tabComponent.focus()
                }
            }
            if (this.notifySelection) {
                this.listeners.stateChanged()
            }
        }

        add(tabs)

        this.emptyTab = Tab()
        this.emptyTab.addClassName("bc-transparent")
        tabs.add(this.emptyTab)

        this.content = Div()
        this.content.style.set("flex", "1 1 auto")
        add(this.content)
    }

    fun addTab(panel: AbstractPanel) {
        addTab(panel, Intl.format(panel.title), panel.icon)
    }

    fun addTab(component: Component, label: String, icon: Icon? = null) {
        // The component stays hidden until its tab is selected.
        component.isVisible = false
        this.content.add(component)

        val tab = if (icon != null) {
            Tab(icon.asComponent(), Span(label))
        } else {
            Tab(label)
        }
        // For example, a component with id "editor" gets tab id "editor-tab", and a component with
        // no id gets "unknown-tab".
        tab.setId(getTabId(component))
        this.tabComponents[tab] = component
        this.tabs.add(tab)

        if (this.moveTab != null) {
            DragDrop.createSource(tab, DragDrop.Type.TAB)
            createTarget(tab)
        }

        // A size of 1 means this is the first real tab: it is selected and the placeholder is
        // hidden. Later tabs leave the selection alone.
        if (this.tabComponents.size == 1) {
            this.tabs.setSelectedTab(tab)
            this.emptyTab.isVisible = false
        }
    }

    private fun createTarget(tab: Tab): DropTarget<Tab> {
        val target = DragDrop.createTarget(tab, DragDrop.Type.TAB)
        this.moveTab?.let { moveTab ->
            target.addDropListener { event: DropEvent<Tab> ->
                val source: Component = event.dragSourceComponent.get()
                if (source is Tab) {
                    val targetTab = event.component
                    // the client-side drop script reports which side of the target tab was hit
                    UI.getCurrent().page?.executeJs("return bc_drop.H;")?.then {
                        moveTab(source, targetTab, it.asString() == "L")
                    }
                }
            }
        }
        target.isActive = true
        return target
    }

    /**
     * The index counts every child of the tabs, including the placeholder. This overload sets no
     * tab id and no drag and drop.
     */
    fun addTab(tab: Tab, component: Component, index: Int) {
        this.tabs.addComponentAtIndex(index, tab)
        component.isVisible = false

        this.tabComponents[tab] = component
        this.content.add(component)

        if (this.tabComponents.size == 1) {
            this.tabs.setSelectedTab(tab)
            this.emptyTab.isVisible = false
        }
    }

    fun removeTab(tab: Tab) {
        this.tabs.remove(tab)
        val tabComponent = this.tabComponents.remove(tab)
        if (tabComponent != null) {
            this.content.remove(tabComponent)
        }
        // Restores the placeholder once the last real tab is gone; else, when the selected tab
        // went, the first real tab shown is selected.
        if (this.tabComponents.isEmpty()) {
            this.emptyTab.isVisible = true
        } else if (!this.tabComponents.containsKey(this.tabs.selectedTab)) {
            // The filter excludes the placeholder and hidden tabs; if no visible real tab remains,
            // the selection becomes null.
            this.tabs.selectedTab = this.tabs.children.filter { it is Tab && it.isVisible && this.tabComponents.containsKey(it) }.findFirst().orElse(null) as Tab?
        }
    }

    fun select(componentId: String, notifyListeners: Boolean): Boolean {
        for (entry in this.tabComponents.entries) {
            // Matching uses the component's own id, not the derived tab id; the method returns
            // false when nothing matches.
            val id: Optional<String> = entry.value.id
            if (id.isPresent && id.get() == componentId) {
                return select(entry.value, notifyListeners)
            }
        }
        return false
    }

    fun select(component: Component, notifyListeners: Boolean = true): Boolean {
        for (entry in this.tabComponents.entries) {
            if (entry.value == component) {
                // The selection listener leaves the listeners to the flag here.
                this.notifySelection = false
                // The try/finally restores the flag even if setSelectedTab throws, so later user
                // selections still notify.
                try {
                    this.tabs.setSelectedTab(entry.key)
                } finally {
                    this.notifySelection = true
                }
                if (notifyListeners) {
                    this.listeners.stateChanged()
                }
                return true
            }
        }
        return false
    }

    fun setVisible(component: Component, visible: Boolean, notifyListeners: Boolean = true): Boolean {
        for (entry in this.tabComponents.entries) {
            if (entry.value == component) {
                // Only the tab header is hidden; the component and the current selection are left
                // unchanged.
                entry.key.isVisible = visible
                if (notifyListeners) {
                    this.listeners.stateChanged()
                }
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * Tab ids are derived from component ids, so a tab can be found from its component's id.
         */
        fun getTabId(component: Component): String {
            return getTabId(component.id.orElse("unknown"))
        }

        fun getTabId(sourceId: String): String {
            return "$sourceId-tab"
        }
    }
}
