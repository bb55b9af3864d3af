/*
 * Keeps the JobPanel in step with its mode field by passing user changes on and then refreshing
 * the view.
 */
package com.melrelix.web.panel

import com.melrelix.core.job.Job
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.customfield.CustomField

internal class JobPanelModeListener(private val panel: JobPanel) : HasValue.ValueChangeListener<ComponentValueChangeEvent<CustomField<Job.Mode>, Job.Mode>> {
    override fun valueChanged(event: ComponentValueChangeEvent<CustomField<Job.Mode>, Job.Mode>) {
        // Changes made by code skip updateJobMode, but the view is refreshed for both kinds of
        // change.
        if (event.isFromClient) panel.updateJobMode(event.value)
        panel.updateView()
    }
}
