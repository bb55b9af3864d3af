/*
 * Edits a ScheduleBean by letting the user pick a schedule type and showing the matching per-type
 * Editor, all of whose form items live in one shared FormLayout. init builds one editor per
 * Schedule.Type and makes only the one for activeType visible. Emptiness, validation, clearing and
 * the model value all go to the editor keyed by the current typeField value. Client edits to
 * either the type select or an editor call updateValue, so the model value is regenerated from the
 * active editor. activeType records which editor is visible and must follow typeField.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.Schedule
import com.melrelix.core.schedule.Schedule.Type.CALENDAR
import com.melrelix.core.schedule.Schedule.Type.CRON
import com.melrelix.core.schedule.Schedule.Type.DAILY
import com.melrelix.core.schedule.Schedule.Type.DATE
import com.melrelix.core.schedule.Schedule.Type.MONTHLY
import com.melrelix.core.schedule.Schedule.Type.REPEAT
import com.melrelix.core.schedule.Schedule.Type.SOLAR
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class ScheduleEditor(
    private var activeType: Schedule.Type = Schedule.Type.DAILY
): BaseField<ScheduleBean>() {

    private val form: ScheduleEditorFormLayout
    private val typeField: Select<Schedule.Type>
    private val typeEditor: MutableMap<Schedule.Type, Editor>

    val type: Schedule.Type get() = typeField.value

    /**
     * Each subclass receives the shared form in its constructor and adds its own form items to it,
     * so the subclass must also hide those items when it is hidden.
     */
    abstract class Editor(defaultValue: ScheduleBean): BaseField<ScheduleBean>(defaultValue)

    /**
     * Tags every form item with bc-schedule-editor, whichever addFormItem overload is used.
     */
    class ScheduleEditorFormLayout: FormLayout() {
        override fun addFormItem(field: Component?, label: String?): FormItem {
            val item = super.addFormItem(field, label)
            item.addClassName("bc-schedule-editor")
            return item
        }

        override fun addFormItem(field: Component?, label: Component?): FormItem {
            val item = super.addFormItem(field, label)
            item.addClassName("bc-schedule-editor")
            return item
        }
    }

    init {
        element.classList.add("bc-schedule-editor")
        form = ScheduleEditorFormLayout()
        // A single responsive step of one column, so every item stacks vertically at any width
        // from 1em up.
        form.setResponsiveSteps(FormLayout.ResponsiveStep("1em", 1))
        add(form)

        typeField = Select()
        typeField.apply {
            addClassName("bc-schedule-type")
            setItems(Schedule.Type.values().asList())
            value = activeType
            addValueChangeListener {
                // Only user selections switch the editor; the programmatic assignment inside
                // updateType fires this listener too, and this check keeps it from calling
                // updateType again.
                if (it.isFromClient) {
                    updateType(it.value)
                }
            }
            form.addFormItem(this, Intl.format("Type"))
        }

        typeEditor = mutableMapOf()
        // The when is exhaustive over the enum, so adding a Schedule.Type fails to compile until
        // an editor is mapped for it.
        Schedule.Type.values().forEach { type ->
            val editor = when (type) {
                DAILY -> ScheduleEditorDaily(form)
                DATE -> ScheduleEditorDate(form)
                MONTHLY -> ScheduleEditorMonthly(form)
                REPEAT -> ScheduleEditorRepeat(form)
                CRON -> ScheduleEditorCron(form)
                CALENDAR -> ScheduleEditorCalendar(form)
                SOLAR -> ScheduleEditorSolar(form)
            }
            typeEditor[type] = editor
            editor.isVisible = (type == activeType)
            editor.addValueChangeListener {
                if (it.isFromClient) {
                    updateValue()
                }
            }
        }
    }

    /**
     * With no editor for the current type the field counts as empty, and apply then reports
     * success.
     */
    override fun isEmpty() = typeEditor[typeField.value]?.isEmpty ?: true

    override fun apply(value: ScheduleBean?, context: ValueContext?)
        = typeEditor[typeField.value]?.apply(value, context) ?: ValidationResult.ok()

    override fun clearValidation() {
        typeEditor[typeField.value]?.clearValidation()
    }

    /**
     * The old editor must be hidden before activeType is reassigned, otherwise the lookup would
     * miss it and two editors would stay visible; a null type does nothing.
     */
    private fun updateType(type: Schedule.Type?) {
        type?.let { newType ->
            access(this) {
                typeField.value = newType

                typeEditor[activeType]?.apply {
                    isVisible = false
                }

                activeType = typeField.value

                typeEditor[activeType]?.apply {
                    isVisible = true
                }

                updateValue()
            }
        }
    }

    /**
     * The value goes into the editor for its own type before the switch, so that editor already
     * holds it when updateType shows it and regenerates the model value. A null schedule matches
     * no editor, and updateType ignores null.
     */
    override fun setPresentationValue(schedule: ScheduleBean?) {
        val type = schedule?.type
        typeEditor[type]?.value = schedule
        if (type != activeType) {
            updateType(type)
        }
    }

    /**
     * Returns whatever the visible editor holds, or null when the current type has no editor.
     */
    public override fun generateModelValue()
        = typeEditor[typeField.value]?.value

}
