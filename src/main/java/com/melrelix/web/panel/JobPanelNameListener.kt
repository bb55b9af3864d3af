/*
 * Follows the job-name text field: it passes the parsed name to the events field and reloads the
 * panel's properties when the name's group changes.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.textfield.TextField

internal class JobPanelNameListener(private val panel: JobPanel) : HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> {
    override fun valueChanged(event: ComponentValueChangeEvent<TextField, String>) {
        val name = Name.parse(event.value)
        panel.eventsField.job = name
        // An unparsable name still clears eventsField.job to null but reloads nothing. A rename
        // that keeps the same group also reloads nothing, and neither does any change while
        // validators are disabled.
        if (name != null && !panel.binder.isValidatorsDisabled) {
            val oldName = Name.parse(event.oldValue)
            if (name != oldName && name.group != oldName?.group) {
                panel.updateProperties(name)
            }
        }
    }
}
