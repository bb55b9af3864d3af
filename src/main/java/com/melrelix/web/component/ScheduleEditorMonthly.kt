/*
 * Edits a monthly schedule through four form fields: a position select, a "Last" checkbox, a day
 * select and a time field. Listeners on the checkbox and the day select recompute how many
 * positions are offered and how positions and days are labelled, so the choices always fit the
 * current combination. Only changes that come from the client call updateValue(), so values pushed
 * in by setPresentationValue don't loop back into the model. generateModelValue reads the four
 * fields into a ScheduleBean, and apply checks only the time field.
 */
package com.melrelix.web.component

import com.melrelix.core.Day
import com.melrelix.core.NumberUtils
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.vaadin.flow.component.ItemLabelGenerator
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.server.Command
import java.io.Serializable

internal class ScheduleEditorMonthly(form: FormLayout) : ScheduleEditor.Editor(
        ScheduleBean(type = Schedule.Type.MONTHLY)
) {

    /**
     * Number of positions currently loaded into positionField; it lets updatePositionItems skip
     * reloading when the size is unchanged.
     */
    private var positionSize = 0
    private val positionField = Select<Int>()
    private val positionItem: FormLayout.FormItem
    private val lastDayField = Checkbox(Intl.format("Last"))
    private val lastDayItem: FormLayout.FormItem
    private val dayField = Select<Day>()
    private val dayItem: FormLayout.FormItem
    private val timeField = TimeField()
    private val timeItem: FormLayout.FormItem

    init {
        positionField.value = 1
        positionField.addValueChangeListener {
            // The weekday label depends on the position, so it is redrawn whenever the position
            // changes while WEEKDAY is selected.
            if (dayField.value == Day.WEEKDAY) {
                refreshDayItems()
            }
            if (it.isFromClient) {
                updateValue()
            }
        }
        positionItem = form.addFormItem(positionField, "On")

        lastDayField.addValueChangeListener {
            // Ticking "Last" shrinks the range of positions for a named day or a weekday, and it
            // changes how position 1 is rendered.
            updatePositionField()
            refreshDayItems()
            if (it.isFromClient) {
                updateValue()
            }
        }
        lastDayItem = form.addFormItem(lastDayField, "")

        dayField.setItems(listOf(
                Day.DAILY,
                Day.WEEKDAY,
                Day.MONDAY,
                Day.TUESDAY,
                Day.WEDNESDAY,
                Day.THURSDAY,
                Day.FRIDAY,
                Day.SATURDAY,
                Day.SUNDAY
        ))
        dayField.value = Day.DAILY
        dayField.addValueChangeListener {
            // Changing the day changes the position range, e.g. DAILY allows 31 positions but
            // MONDAY allows only 5.
            updatePositionField()
            if (it.isFromClient) {
                updateValue()
            }
        }
        dayItem = form.addFormItem(dayField, "")

        timeField.addValueChangeListener {
            if (it.isFromClient) {
                updateValue()
            }
        }
        timeItem = form.addFormItem(timeField, Intl.format("At"))

        // The defaults are DAILY and not last, which give 31 positions, matching the size passed
        // here.
        refreshPositionItems()
        updatePositionItems(31)
        refreshDayItems()
    }

    private fun refreshDayItems() {
        // The renderer is replaced rather than left as it is, so that every label is recomputed
        // from the current position.
        dayField.setTextRenderer(object : ItemLabelGenerator<Day>, Serializable {
            override fun apply(item: Day): String = when (item) {
                Day.DAILY -> Intl.format("Day")
                // A position above 1 on WEEKDAY shows "or closest weekday"; position 1 or none
                // shows the plain day name.
                Day.WEEKDAY -> if ((positionField.value ?: 0) > 1) Intl.format("or closest weekday") else item.getName()
                else -> item.getName()
            }
        })
    }

    private fun refreshPositionItems() {
        positionField.setTextRenderer(object : ItemLabelGenerator<Int>, Serializable {
            override fun apply(item: Int): String = when {
                // With "Last" ticked, position 1 renders as empty text, so the form reads just
                // "Last", while higher positions show their ordinal.
                lastDayField.value -> if (item > 1) NumberUtils.getOrdinalHybrid(item) else ""
                else -> NumberUtils.getOrdinalHybrid(item)
            }
        })
    }

    private fun updatePositionItems(size: Int) {
        if (size == positionSize) {
            return
        }

        positionSize = size
        // The item list is updated inside access() for this component rather than directly.
        access(this, object : Command, Serializable {
            override fun execute() {
                val position = positionField.value ?: 1

                positionField.setItems((1..size).toList())
                // A position that is still in range is kept; otherwise it falls back to 1, e.g. 20
                // becomes 1 when the size drops from 31 to 5.
                positionField.value = if (position <= size) position else 1
                // With a single choice, such as the last Monday, there is nothing to pick, so the
                // select is disabled.
                positionField.isEnabled = size > 1
            }

        })
    }

    // The number of selectable positions depends on the chosen day and on counting from the last day
    private fun updatePositionField() {
        val last = lastDayField.value
        val size = when (dayField.value) {
            Day.DAILY -> 31
            Day.WEEKDAY -> if (last) 1 else 31
            else -> if (last) 1 else 5
        }
        refreshPositionItems()
        updatePositionItems(size)
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)

        positionItem.isVisible = visible
        lastDayItem.isVisible = visible
        dayItem.isVisible = visible
        timeItem.isVisible = visible
    }

    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult = when {
        value != null -> {
            // A non-null bean is valid exactly when the time field validates.
            timeField.validate()
        }
        else -> ValidationResult.error("")
    }

    override fun clearValidation() {
        timeField.clearValidation()
    }

    override fun setPresentationValue(value: ScheduleBean?) {
        when {
            value != null -> {
                positionField.value = value.monthlyPosition
                lastDayField.value = value.monthlyLastDay
                dayField.value = value.monthlyDay
                timeField.value = value.monthlyTime
            }
            else -> {
                // A null bean clears every field instead of restoring the defaults.
                positionField.clear()
                lastDayField.clear()
                dayField.clear()
                timeField.clear()
            }
        }
    }

    override fun generateModelValue(): ScheduleBean {
        // An empty position select is stored as 1.
        val position = positionField.value ?: 1
        val lastDay = lastDayField.value
        val day = dayField.value
        val time = timeField.value
        return ScheduleBean(
                type = Schedule.Type.MONTHLY,
                monthlyPosition = position,
                monthlyLastDay = lastDay,
                monthlyDay = day,
                monthlyTime = time
        )
    }
}
