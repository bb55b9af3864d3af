/*
 * Handles job-type selection. Only user changes count: they record the type, set the output
 * field's log-path placeholder from configuration, and refresh the view.
 */
package com.melrelix.web.panel

import com.melrelix.core.Configs
import com.melrelix.core.job.Job
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.select.Select

internal class JobPanelTypeListener(private val panel: JobPanel) : HasValue.ValueChangeListener<ComponentValueChangeEvent<Select<Job.Type>, Job.Type>> {
    override fun valueChanged(event: ComponentValueChangeEvent<Select<Job.Type>, Job.Type>) {
        // Type changes made by code leave lastType, the placeholder and the view untouched.
        if (event.isFromClient) {
            // lastType is written before updateView below runs, so the refresh sees it.
            panel.lastType = panel.typeField.value
            if (event.value === Job.Type.COMMAND) {
                // Command jobs show the 'melrelix.file.log.user' setting as placeholder; other
                // types show 'melrelix.file.log'.
                panel.outputField.placeholder = Configs["melrelix.file.log.user"] as String
            } else {
                panel.outputField.placeholder = Configs["melrelix.file.log"] as String
            }
            panel.updateView()
        }
    }
}
