/*
 * Listens to the URL job's method radio group and, whatever method is picked, has the owning
 * JobPanel rebuild its content field.
 */
package com.melrelix.web.panel

import com.melrelix.core.job.URLJob
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.radiobutton.RadioButtonGroup

internal class JobPanelMethodListener(private val panel: JobPanel) : HasValue.ValueChangeListener<ComponentValueChangeEvent<RadioButtonGroup<URLJob.Method>, URLJob.Method>> {
    override fun valueChanged(event: ComponentValueChangeEvent<RadioButtonGroup<URLJob.Method>, URLJob.Method>) {
        panel.updateContentField()
    }
}
