/*
 * Checkbox change listener that, for any change from the user or from code, has the owning
 * JobPanel refresh its job-confirm label.
 */
package com.melrelix.web.panel

import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.checkbox.Checkbox

internal class JobPanelConfirmListener(private val panel: JobPanel) : HasValue.ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> {
    override fun valueChanged(event: ComponentValueChangeEvent<Checkbox, Boolean>) {
        panel.updateJobConfirmLabel()
    }
}
