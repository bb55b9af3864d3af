/*
 * Edits a daily schedule as a Vaadin field, using three kinds of control added to the caller's
 * form: single-item radio groups for the DAILY, WEEKDAY and WEEKEND presets, seven per-day
 * checkboxes, and a time field. Clicks on presets or checkboxes go through updateDays, which
 * mirrors the choice into the other kind of control and then pushes a new model value. While it
 * does so, updateActive silences the listeners that its own changes fire. setPresentationValue
 * fills the controls from a bean, generateModelValue reads them back, and apply validates.
 */
package com.melrelix.web.component

import com.melrelix.core.Day
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.melrelix.web.validator.ModalValidator
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.renderer.TextRenderer

class ScheduleEditorDaily(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Schedule.Type.DAILY)) {
    /**
     * Preset groups keyed by the single Day each one offers; only getDaysButton fills this map, so
     * its keys are DAILY, WEEKDAY and WEEKEND.
     */
    private val daysButtons = mutableMapOf<Day, RadioButtonGroup<Day>>()
    /**
     * Per-day checkboxes; the days getter reads the selection from here, so these, not the
     * presets, decide the model value.
     */
    private val dayButtons = mutableMapOf<Day, Checkbox>()
    private val daysLayout = Div()
    private val daysItem: FormLayout.FormItem
    private val timeField: TimeField
    private val timeItem: FormLayout.FormItem
    // guards against re-entrant updates while the buttons are being synchronised
    private var updateActive = false

    /**
     * The group holds just one item, so its value is either that day or null, which lets it act as
     * a toggle that the class clears by setting null.
     */
    private fun getDaysButton(day: Day): RadioButtonGroup<Day> {
        return RadioButtonGroup<Day>().apply {
            setItems(day)
            setRenderer(TextRenderer { it.name })
            addValueChangeListener { updateDays(day, it.isFromClient) }
        }.also { daysButtons[day] = it }
    }

    private val days: Set<Day>
        get() = dayButtons.filter { it.value.value }.map { it.key }.toSet()

    private fun selectDays(days: Set<Day>) {
        dayButtons.forEach { (day, button) -> button.value = days.contains(day) }
    }

    /**
     * With a day, only that day's preset is selected; with null, or with a day that has no preset
     * such as MONDAY, every preset is cleared.
     */
    private fun selectDays(day: Day? = null) {
        daysButtons.forEach { (d, button) ->
            button.value = if (d != day) null else day
        }
    }

    private fun getDayButton(day: Day): Checkbox {
        return Checkbox(Intl.format(day.abbreviation)).apply {
            addValueChangeListener { updateDays(day, it.isFromClient) }
        }.also { dayButtons[day] = it }
    }

    internal fun updateDays(day: Day, isFromClient: Boolean) {
        // Setting button values below fires these same listeners again; the flag makes those
        // nested calls return at once so they cannot overwrite the sync in progress.
        if (updateActive) return
        updateActive = true
        access {
            // A preset changed: clear the other presets and tick exactly the checkboxes in
            // day.days.
            if (daysButtons.containsKey(day)) {
                daysButtons.filter { it.key != day }.forEach { it.value.value = null }
                val selectedDays = day.days
                dayButtons.forEach { (d, button) -> button.value = selectedDays.contains(d) }
            } else {
                // A checkbox changed: if the first consolidated entry of the ticked days is one of
                // the three presets, select it; otherwise, or when nothing is ticked, clear all
                // presets.
                dayButtons.filter { it.value.value }.map { it.key }.toSet()
                        .let { selectedDays ->
                            if (selectedDays.isNotEmpty()) {
                                Day.consolidateDays(selectedDays).toList().first().run {
                                    if (listOf(Day.DAILY, Day.WEEKDAY, Day.WEEKEND).contains(this))
                                        selectDays(this)
                                    else
                                        selectDays()
                                }
                            } else
                                selectDays()
                        }
            }
            // Programmatic changes arrive with isFromClient false, so they only sync the controls
            // and push no model value.
            updateActive = false
            if (isFromClient)
                updateValue()
        }
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        daysItem.isVisible = visible
        timeItem.isVisible = visible
    }

    /**
     * Fails with an empty message for a null bean, for no daily days while ModalValidator reports
     * active, or for an invalid time; the empty-days check also toggles bc-error on the day grid.
     */
    public override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult {
        var result = ValidationResult.ok()
        if (value != null) {
            value.dailyDays.isEmpty().and(ModalValidator.isActive()).apply {
                daysLayout.setClassName("bc-error", this)
                if (this)
                    result = ValidationResult.error("")
            }
            if (timeField.validate().isError)
                result = ValidationResult.error("")
        } else
            result = ValidationResult.error("")
        return result
    }

    public override fun clearValidation() {
        timeField.clearValidation()
    }

    override fun setPresentationValue(value: ScheduleBean?) {
        if (value != null) {
            // The first consolidated entry selects its preset if it has one, and the expanded set
            // ticks the checkboxes; the closing apply refreshes the error markers.
            Day.consolidateDays(value.dailyDays).apply {
                selectDays(firstOrNull())
                selectDays(Day.expandDays(this))
            }
            timeField.value = value.dailyTime
        } else {
            selectDays()
            selectDays(setOf())
            daysLayout.setClassName("bc-error", false)
            timeField.clear()
        }
        apply(value, null)
    }

    /**
     * Days are stored consolidated, and setPresentationValue expands them again on reload.
     */
    override fun generateModelValue(): ScheduleBean {
        return ScheduleBean(
                type = Schedule.Type.DAILY,
                dailyDays = Day.consolidateDays(days).toMutableSet(),
                dailyTime = timeField.generateModelValue()
        )
    }

    init {
        Div().apply {
            add(getDaysButton(Day.WEEKDAY), getDaysButton(Day.WEEKEND))
            // Spans the weekday and weekend presets from the second grid column to the last,
            // beside the DAILY preset.
            element.style.set("grid-column-start", "2")
            element.style.set("grid-column-end", "-1")
            element.style.set("display", "flex")
        }.also { weekButtons ->
            daysLayout.apply {
                addClassName("bc-schedule-days")
                addClassName("bc-grid")
                add(getDaysButton(Day.DAILY), weekButtons)
                add(getDayButton(Day.MONDAY))
                add(getDayButton(Day.TUESDAY))
                add(getDayButton(Day.WEDNESDAY))
                add(getDayButton(Day.THURSDAY))
                add(getDayButton(Day.FRIDAY))
                add(getDayButton(Day.SATURDAY))
                add(getDayButton(Day.SUNDAY))
            }
        }
        daysItem = form.addFormItem(daysLayout, Intl.format("Every"))
        timeField = TimeField().apply {
            addClassName("bc-schedule-time")
            // Only user edits push a model value; setting the time from setPresentationValue does
            // not.
            addValueChangeListener { if (it.isFromClient) this@ScheduleEditorDaily.updateValue() }
        }
        timeItem = form.addFormItem(timeField, Intl.format("At"))
    }
}
