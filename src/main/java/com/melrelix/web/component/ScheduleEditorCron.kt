/*
 * Edits cron schedules. It adds a text field for the expression to the form, a help panel that the
 * field's suffix icon shows and hides, and a hint under the field listing the definitions the
 * expression converts to. User edits go through fieldUpdated, which parses the text with
 * CronSchedule, may replace it with the parsed expression and refreshes the hint. For client
 * events it then updates the value and validates. The validationActive flag is shared by the edit
 * handlers, setPresentationValue, clearValidation and apply.
 */
package com.melrelix.web.component

import com.melrelix.core.TimeUtils
import com.melrelix.core.schedule.CronSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.ModalValidator
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

/**
 * Both form items are added to the given form during init, the expression item first and then the
 * hidden help item.
 */
class ScheduleEditorCron(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Schedule.Type.CRON)) {

    private val cronField = TextField()
    private val cronItem: FormLayout.FormItem
    private val helpIcon: Span
    private val helpField = Div()
    /**
     * Declared lateinit because the click listener refers to it before it is assigned at the end
     * of init. No click can arrive before then.
     */
    private lateinit var helpItem: FormLayout.FormItem

    /**
     * Until this is set, apply reports success unless ModalValidator is active. A non-blank edit
     * or a loaded expression turns it on, and clearValidation turns it off.
     */
    private var validationActive = false

    init {
        // Expression with toggle help, convert and hints
        cronField.addClassName("bc-cron")
        cronField.placeholder = "[s] m H d M E [y]"
        cronField.valueChangeMode = ValueChangeMode.EAGER

        // Enter is handled like a client blur, so the expression is normalized and validated
        // without leaving the field.
        cronField.addKeyUpListener {
            if (it.key == Key.ENTER) {
                fieldUpdated(true)
            }
        }

        // Blurs not caused by the client only refresh the hint. They never rewrite the field,
        // update the value or validate.
        cronField.addBlurListener { fieldUpdated(it.isFromClient) }
        cronItem = form.addFormItem(cronField, Intl.format("Expression"))

        helpIcon = Icon.HELP.asComponent()
        val helpIconElement = helpIcon.element
        helpIconElement.classList.add("bc-button")
        helpIconElement.classList.add("bc-help")
        // The far class marks the icon while the panel is open and fas marks it while the panel is
        // closed.
        helpIconElement.addEventListener("click") {
            val show = !helpItem.isVisible
            val classes = helpIconElement.classList
            classes["far"] = show
            classes["fas"] = !show
            helpItem.isVisible = show
        }
        cronField.setSuffixComponent(helpIcon)

        helpField.addClassName("bc-cron")

        val grid = Div().also { it.addClassName("bc-grid") }
        grid.add(createHelpEntry(Intl.format("[s]"), true))
        grid.add(createHelpEntry(Intl.format("Second (0-59) - optional, will be added if missing")))
        grid.add(createHelpEntry(Intl.format("m"), true))
        grid.add(createHelpEntry(Intl.format("Minute (0-59)")))
        grid.add(createHelpEntry(Intl.format("H"), true))
        grid.add(createHelpEntry(Intl.format("Hour (0-23)")))
        grid.add(createHelpEntry(Intl.format("d"), true))
        grid.add(createHelpEntry(Intl.format("Day of month (1-31")))
        grid.add(createHelpEntry(Intl.format("M"), true))
        grid.add(createHelpEntry(Intl.format("Month (1-12) or JAN, FEB, MAR,...")))
        grid.add(createHelpEntry(Intl.format("E"), true))
        grid.add(createHelpEntry(Intl.format("Day of week (0-6) Sunday = 0, or SUN, MON, TUE,...")))
        grid.add(createHelpEntry(Intl.format("[y]"), true))
        grid.add(createHelpEntry(Intl.format("Year (1970-2099) - optional")))

        val link = createHelpEntry(Intl.format("For full details see: <a href=\"https://docs.scheduler.example/docs/reference/cron-entry.html\" target=\"cron-entry\">Crontab entry</a>"), html = true)

        helpField.add(grid, link)
        helpItem = form
            .addFormItem(helpField, "")
            .also { it.isVisible = false }
    }

    private fun fieldUpdated(isFromClient: Boolean) {
        val expression = cronField.value
        // Blank input never switches validation on, so emptying an untouched field raises no
        // error.
        if (expression.isNotBlank()) {
            validationActive = true
        }
        try {
            val crontab = CronSchedule(expression)
            // The field is rewritten only when the parsed expression differs from the typed text,
            // and only for client events.
            if (isFromClient && expression != crontab.expression) {
                cronField.value = crontab.expression
            }
            updateHint(crontab)
        } catch (ex: Exception) {
            updateHint()
        }
        if (isFromClient) {
            updateValue()
            validate()
        }
    }

    /**
     * A null crontab clears the hint.
     */
    private fun updateHint(crontab: CronSchedule? = null) {
        val helperText = mutableListOf<String>()
        crontab?.convertSchedule()?.forEach {
            helperText.add(it.getDefinition(TimeUtils.timeZoneUTC))
        }
        // A hint is shown for up to five definitions. If six come back, no hint is shown at all,
        // not the first five.
        if (helperText.size > 5) {
            helperText.clear()
        }
        if (helperText.size > 0) {
            cronField.helperComponent = HtmlText(helperText.joinToString("<br>"))
        } else {
            cronField.helperComponent = null
        }
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        cronItem.isVisible = visible
        // The help panel is always collapsed when the editor is shown or hidden, and an open one's
        // icon takes its closed style.
        if (helpItem.isVisible) helpIcon.element.classList.let { it["far"] = false; it["fas"] = true }
        helpItem.isVisible = false
    }

    override fun isEmpty() = cronField.value.isNullOrBlank()

    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult {
        var result = ValidationResult.ok()
        // Errors stay hidden before any input or load, unless a modal validation pass is running.
        if (validationActive || ModalValidator.isActive()) {
            if (value == null || !CronSchedule.isValidExpression(value.cronExpression)) {
                result = ValidationResult.error(Intl.format("Invalid expression"))
            }
        }
        if (result.isError()) {
            cronField.isInvalid = true
            cronField.errorMessage = result.errorMessage
        } else {
            cronField.isInvalid = false
            cronField.errorMessage = ""
        }
        return result
    }

    override fun clear() {
        super.clear()
        clearValidation()
    }

    override fun clearValidation() {
        cronField.isInvalid = false
        cronField.errorMessage = ""
        validationActive = false
        validate()
    }

    /**
     * A schedule that is neither null nor a CronSchedule leaves the current hint unchanged.
     */
    override fun setPresentationValue(value: ScheduleBean?) {
        if (value != null) {
            cronField.value = value.cronExpression
        } else {
            cronField.clear()
        }
        val schedule = value?.schedule
        if (schedule is CronSchedule) {
            updateHint(schedule)
        }
        if (schedule == null) {
            updateHint()
        }
        // A loaded non-blank expression turns validation on, so an invalid stored value is flagged
        // at once.
        validationActive = !value?.cronExpression.isNullOrBlank()
        validate()
    }

    /**
     * The bean is always new. Valid text is stored trimmed, and null or invalid text leaves
     * cronExpression at the bean's default.
     */
    override fun generateModelValue(): ScheduleBean {
        val schedule = ScheduleBean(Schedule.Type.CRON)
        val expression = cronField.value
        if (expression != null) {
            if (CronSchedule.isValidExpression(expression)) {
                schedule.cronExpression = expression.trim()
            }
        }
        return schedule
    }
}
