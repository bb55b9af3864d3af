/*
 * Shows a form bound to a PropertiesItem that wraps a PropertyList, with a Group text field in the
 * body and a Controls button in the footer. Making the panel visible does nothing beyond the base
 * class except print a console line, and only when the session carries the early-access flag.
 */
package com.melrelix.web.panel

import com.melrelix.messaging.message.PropertyList
import com.melrelix.web.component.Icon
import com.melrelix.web.component.TextField
import com.melrelix.web.util.Data
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.data.binder.Binder

/**
 * This is a placeholder panel for the Job History.
 */
class HistoryPanel : FormPanel<HistoryPanel.PropertiesItem>(
    Intl.format("History"),
    Icon.HISTORY,
    Intl.format("Select a job using the Jobs/Calendar panel."),
    Binder(PropertiesItem::class.java)
) {
    data class PropertiesItem(var properties: PropertyList) : Data<PropertiesItem> {
        /**
         * The data-class copy() is shallow, so the clone shares the same PropertyList instance as
         * the original.
         */
        override fun clone(): PropertiesItem {
            return copy()
        }

        /**
         * Data-class equality compares the properties field, so two items with equal property
         * lists count as the same.
         */
        override fun isSameAs(other: Any?): Boolean {
            return this == other
        }
    }

    val group: TextField
    val edit: Button

    init {
        setId("job-history-panel")

        group = TextField().apply { setWidthFull() }
        addFormItem(group, Intl.format("Group"))

        edit = Button(Intl.format("Controls"))
        addFooterItem(edit)
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)

        ui.ifPresent {
            // Only the Boolean true passes this check; a missing attribute or any other value
            // skips the print.
            if (it.session.getAttribute("MELRELIX_EARLY_ACCESS") == true) {
                println("implement history panel")
            }
        }
    }
}
