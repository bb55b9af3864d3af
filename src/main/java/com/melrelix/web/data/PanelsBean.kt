/*
 * Builds a serializable snapshot of a TabsPanel: the secondary constructor walks the tab children
 * in order, maps each Tab to its component, records the component's id and optional name as a
 * PanelBean, and keeps the id of the selected tab's component.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.util.HasName
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.tabs.Tab
import kotlinx.serialization.Serializable

@Serializable
data class PanelsBean(
    val panels: MutableList<PanelBean> = mutableListOf(),
    var selected: String? = null
) {
    constructor(tabsPanel: TabsPanel) : this() {
        var selectedId: String? = null
        tabsPanel.tabs.children.forEach {
            if (it is Tab) {
                // Tabs with no mapped component, or whose component has no id, are skipped
                // entirely and can never become the selected entry.
                tabsPanel.tabComponents[it]?.let { component ->
                    if (component.id.isPresent) {
                        // The name is null unless the component implements HasName and its name is
                        // non-null.
                        val name = if (component is HasName) {
                            if (null != component.name) {
                                component.name.toString()
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                        panels.add(PanelBean(component.id.get(), name))

                        if (it.isSelected) {
                            selectedId = component.id.get()
                        }
                    }
                }
            }
        }
        // If no recorded tab is selected, selected stays null.
        selected = selectedId
    }
}
