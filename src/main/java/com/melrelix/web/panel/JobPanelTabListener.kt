/*
 * On mode changes, selects the details tab when the mode field reads DISABLED and the status tab
 * for any other mode.
 */
package com.melrelix.web.panel

import com.melrelix.core.job.Job
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.customfield.CustomField

internal class JobPanelTabListener(private val panel: JobPanel) : HasValue.ValueChangeListener<ComponentValueChangeEvent<CustomField<Job.Mode>, Job.Mode>> {
    override fun valueChanged(event: ComponentValueChangeEvent<CustomField<Job.Mode>, Job.Mode>) {
        // The choice uses modeField's value, not the event's value.
        panel.views.selectedTab = if (panel.modeField.value === Job.Mode.DISABLED) panel.detailsView else panel.statusView
    }
}
