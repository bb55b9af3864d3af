/*
 * Shows a schedule either as a one-line summary when read-only or as an embedded ScheduleEditor
 * when editable, and setReadOnly switches between the two. The editor holds the actual value, and
 * reading the value, validation, emptiness and clearing validation all delegate to it. Its value
 * changes call updateValue to pass the new value on. setPresentationValue sends an incoming bean
 * both to the summary and to the editor. The summary renders definitions in UTC and, for cron
 * schedules, adds a tooltip listing the equivalent simple schedules.
 */
package com.melrelix.web.component

import com.melrelix.core.StringUtils
import com.melrelix.core.TimeUtils
import com.melrelix.core.schedule.CronSchedule
import com.melrelix.core.schedule.Schedule.Type
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * type is passed to the editor as its initial schedule type.
 */
class ScheduleField(type: Type = Type.DAILY) :
    BaseField<ScheduleBean>() {
    private val contents: Div
    private val summaryWrapper: Div
    private val summaryField: Div
    private val editorField: ScheduleEditor

    override fun getIdPrefix() = "schedule-field"

    init {
        element.classList.add("bc-schedule")
        setWidthFull()

        contents = Div().apply {
            addClassName("bc-container")
            setWidthFull()
        }
        add(contents)

        summaryWrapper = Div()
        summaryField = Div().apply {
            addClassName("bc-text")
            setWidthFull()
        }
        summaryWrapper.add(summaryField)
        contents.add(summaryWrapper)

        // The editor stays hidden, and the summary stays visible, until setReadOnly is called.
        editorField = ScheduleEditor(type).apply {
            isVisible = false
            addValueChangeListener {
                updateValue()
            }
        }
        contents.add(editorField)
    }

    override fun isEmpty() = editorField.isEmpty()

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        if (readOnly) {
            // The summary is rebuilt when entering read-only, so it shows edits made in the editor
            // since the last setPresentationValue.
            updateSummaryField(value)
        }
        summaryWrapper.isVisible = readOnly
        editorField.isVisible = !readOnly
    }

    private fun updateSummaryField(schedule: ScheduleBean?) {
        // A null bean, or one that yields no schedule, shows "Invalid schedule".
        summaryField.text = schedule?.schedule?.let { schedule ->
            if (schedule.type == Type.CRON) {
                // show the equivalent simple schedules as a tooltip
                val tooltip = (schedule as CronSchedule)
                    .convertSchedule()
                    .map {
                        it.getDefinition(TimeUtils.timeZoneUTC)
                    }
                // When the conversion gives no simple schedules, the tooltip is cleared so one
                // left from an earlier cron schedule does not remain.
                if (tooltip.isNotEmpty()) {
                    Tooltip.set(
                        summaryWrapper,
                        StringUtils.join(", ", " & ", tooltip)
                    )
                } else {
                    Tooltip.clear(summaryWrapper)
                }
                // A cron summary reads "label - definition", with its first letter upper-cased.
                StringUtils.upperCaseFirst(
                    Intl.format(
                        "%1\$s - %2\$s",
                        schedule.type.label,
                        schedule.getDefinition(TimeUtils.timeZoneUTC)
                    )
                )
            } else {
                StringUtils.upperCaseFirst(
                    Intl.format(
                        schedule.getDefinition(TimeUtils.timeZoneUTC)
                    )
                )
            }
        } ?: run {
            Intl.format("Invalid schedule")
        }
    }

    override fun apply(value: ScheduleBean?, context: ValueContext?) =
        with(editorField) {
            apply(value, context)
        }

    override fun clearValidation() {
        editorField.clearValidation()
    }

    /**
     * The value is read from the editor each time, so it always reflects the editor's current
     * inputs.
     */
    override fun getValue(): ScheduleBean? {
        return generateModelValue()
    }

    override fun setPresentationValue(schedule: ScheduleBean?) {
        updateSummaryField(schedule)
        editorField.value = schedule
    }

    override fun generateModelValue(): ScheduleBean? {
        return editorField.value
    }

}
