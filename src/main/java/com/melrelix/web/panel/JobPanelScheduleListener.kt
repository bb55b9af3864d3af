/*
 * Reacts to schedule list changes by telling the events field whether any schedule exists. The
 * calendar field is made required only while a CALENDAR-type schedule is present, and is then
 * revalidated.
 */
package com.melrelix.web.panel

import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.customfield.CustomField

internal class JobPanelScheduleListener(private val panel: JobPanel) : HasValue.ValueChangeListener<ComponentValueChangeEvent<CustomField<List<ScheduleBean>>, List<ScheduleBean>>> {
    override fun valueChanged(event: ComponentValueChangeEvent<CustomField<List<ScheduleBean>>, List<ScheduleBean>>) {
        val field = panel.eventsField
        field.hasSchedule = !event.value.isEmpty()
        var hasCalendarSchedule = false
        // Scans panel.schedulesField.value rather than event.value. The loop keeps going after a
        // CALENDAR match, but the flag stays true.
        for (schedule in panel.schedulesField.value) {
            if (schedule.type === Schedule.Type.CALENDAR) hasCalendarSchedule = true
        }
        // The required flag is set before validate() so the binding is checked against the new
        // rule.
        panel.calendarValidator.required = hasCalendarSchedule
        panel.calendarBinding.validate()
    }
}
