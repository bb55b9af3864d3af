/*
 * Provides a form field that edits an EventBean through a condition-type menu, a job or group name
 * box that also accepts drops, a status menu, and a max-age row. setPresentationValue copies a
 * bean into the widgets. Menu clicks, drops and max-age edits change the private type and status
 * or the child fields, then call updateValue, and generateModelValue builds a new bean from them.
 * An error message and the name-existence warning share the name field; setMessage picks which one
 * shows, and read-only mode moves it into a tooltip.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.EventBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.validator.RequiredValidator
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Label
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * The converter binds the name text to the job property, tells whether a dropped name is a group,
 * and supplies the data that checkExists tests names against.
 */
class EventField(val converter: NameConverter, defaultValue: EventBean = EventBean()) :
    BaseField<EventBean>(defaultValue) {
    /**
     * Binds the name box, the max-age field and the checkbox to the EventBean properties "job",
     * "maxAge" and "sinceLastExecution", so those strings must match the bean's property names.
     */
    private val binder = Binder(EventBean::class.java)

    private var type = Condition.Type.ALL
    /**
     * Stays UNKNOWN until setPresentationValue or a status menu click replaces it.
     */
    private var status = ResultState.UNKNOWN
    private var errorMessage: String? = null
    /**
     * Kept so that setMessage can fall back to the warning once an error is cleared, and so that
     * setReadOnly can show it again.
     */
    private var warningMessage: String? = null

    private val typeWrapper: Div
    private val typeField: MenuBar
    private val typeMenu: MenuItem

    private val nameWrapper: Div
    private val nameField: TextField
    private val nameTarget: DropTarget<TextField>
    private val maxAgeIcon: Span

    private val statusField: MenuBar
    private val statusMenu: MenuItem

    private val content: Div

    private val maxAgeField: PeriodField
    /**
     * Declared lateinit because the max-age value listener refers to it before init assigns it;
     * that listener only acts on client edits, which come after init.
     */
    private lateinit var sinceLastExecutionField: Checkbox
    private val maxAgeLayout: HorizontalLayout

    /**
     * Emptiness and invalidity are both read from the name box alone.
     */
    override fun isEmpty(): Boolean {
        return nameField.isEmpty
    }

    override fun isInvalid(): Boolean {
        return nameField.isInvalid
    }

    override fun getIdPrefix(): String {
        return "event-field"
    }

    override fun setInvalid(invalid: Boolean) {
        nameField.isInvalid = invalid
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        typeMenu.isEnabled = !readOnly
        nameField.isReadOnly = readOnly
        statusMenu.isEnabled = !readOnly
        updateMaxAgeFields()
        // Shows the warning again so it moves between the inline error and the tooltip to match
        // the new read-only state.
        setWarningMessage(warningMessage)
    }

    override fun setPresentationValue(newPresentationValue: EventBean?) {
        val event = newPresentationValue ?: EventBean()
        setType(event.type)
        nameField.value = event.job?.toString() ?: ""
        // A bean with a max age unchecks "since last execution"; a bean without one clears the
        // period and checks the box.
        event.maxAge?.let {
            maxAgeField.value = it
            sinceLastExecutionField.value = false
        } ?: run {
            maxAgeField.clear()
            sinceLastExecutionField.value = true
        }
        // A bean whose state and result are both null shows as SUCCESS.
        setStatus(ResultState.valueOf(event.state, event.result))
    }

    override fun generateModelValue(): EventBean {
        val name = nameField.value
        // A blank name gives a null job instead of a parsed Name.
        return EventBean(
            type = type,
            job = if (name.isNullOrBlank()) null else Name.parse(name),
            state = status.state,
            result = status.result,
            sinceLastExecution = sinceLastExecutionField.value,
            maxAge = maxAgeField.value
        )
    }

    override fun apply(value: EventBean?, context: ValueContext?): ValidationResult {
        // When the checkbox is checked, the max age is not validated; a null checkbox value counts
        // as unchecked.
        return if (sinceLastExecutionField.value == true) ValidationResult.ok() else maxAgeField.validate()
    }

    override fun getErrorMessage(): String {
        // May return a warning text, because setMessage writes warnings into the same
        // errorMessage.
        return nameField.errorMessage
    }

    override fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
        setMessage(errorMessage, true)
    }

    init {
        element.classList.add("bc-event")
        setWidthFull()

        typeWrapper = Div()
        typeField = MenuBar().apply {
            addThemeName("bc-select")
            addClassNames("bc-first", "bc-event-type")
        }
        typeWrapper.add(typeField)

        // The label is blank here; setType later replaces it with the type's tag.
        typeMenu = typeField.addItem("")
        typeMenu.subMenu.let { subMenu ->
            Condition.Type.values().forEach { type ->
                subMenu.addItem(type.label) {
                    setType(type)
                    updateValue()
                }
            }
        }

        nameWrapper = Div()
        nameWrapper.addClassName("bc-name")
        nameWrapper.setWidthFull()

        nameField = TextField().apply {
            placeholder = Intl.format("Name")
            addClassName("bc-cont")
            setWidthFull()
            // Each name change rechecks the name against the converter's data and updates the
            // warning.
            addValueChangeListener { e ->
                checkExists(e.value)
            }
        }
        nameWrapper.add(nameField)
        // The RequiredValidator runs on the raw text before the converter parses it into a job
        // name.
        binder.forField(nameField)
            .withValidator(RequiredValidator())
            .withConverter(converter)
            .bind("job")
        nameTarget = DragDrop.createTarget(nameField, DragDrop.Type.JOB, DragDrop.Type.GROUP)
        nameTarget.addDropListener { event ->
            if (!DragDrop.isActive(nameTarget)) return@addDropListener
            (DragDrop.getValue(event) as Name?)?.let { name ->
                access(this) {
                    // a dropped group becomes a wildcard over its jobs
                    val suffix = when {
                        !converter.isGroup(name) -> ""
                        type == Condition.Type.ALL -> "/*"
                        else -> "/**"
                    }
                    nameField.value = name.toString() + suffix
                    updateValue()
                }
            }
        }

        maxAgeIcon = Icon.CLOCK.asComponent()
        maxAgeIcon.element.classList.add("bc-button")
        // The clock suffix is shown or hidden only by updateMaxAgeFields.
        nameField.setSuffixComponent(maxAgeIcon)

        statusField = MenuBar().apply {
            addThemeName("bc-select")
            addClassName("bc-last")
            addClassName("bc-event-status")
        }
        statusMenu = statusField.addItem("")
        statusMenu.subMenu.let { subMenu ->
            var failedMenu: SubMenu? = null
            // Statuses without the failed flag get top-level items. FAILED gets a submenu whose
            // "Any" item selects FAILED, and each flagged result is added inside that submenu.
            // This depends on FAILED being declared before the flagged entries, because failedMenu
            // is still null until FAILED is reached.
            ResultState.values().filter { it != ResultState.UNKNOWN }.forEach { status ->
                var item: MenuItem? = null
                if (!status.failed) {
                    item = subMenu.addItem(status.label)
                    if (status == ResultState.FAILED) {
                        failedMenu = item.subMenu
                        item = failedMenu?.addItem(Intl.format("Any"))
                    }
                } else failedMenu?.let {
                    item = it.addItem(status.label)
                }
                // FAILED's own top-level item has no listener; only its "Any" entry selects it.
                item?.addClickListener {
                    setStatus(status)
                    updateValue()
                }
            }
        }

        content = Div().apply {
            addClassName("bc-main")
            add(typeWrapper, nameWrapper, statusField)
        }
        add(content)

        maxAgeField = PeriodField().apply {
            minValue = 1
            addValueChangeListener {
                // Only edits from the client uncheck the box and turn validation back on, so
                // values set by setPresentationValue leave the checkbox as it was.
                if (it.isFromClient) {
                    sinceLastExecutionField.value = false
                    validationEnabled = true
                }
            }
        }
        binder.forField(maxAgeField)
            .withValidator(maxAgeField)
            .bind("maxAge")

        sinceLastExecutionField = Checkbox().apply {
            addClickListener {
                // Checking the box clears the period and turns off its validation; unchecking it
                // moves focus to the period.
                if (value) maxAgeField.clear().also {
                    maxAgeField.validationEnabled = false
                }
                else maxAgeField.focus()
            }
        }
        binder.forField(sinceLastExecutionField).bind("sinceLastExecution")

        maxAgeLayout = HorizontalLayout().apply {
            addClassName("bc-secondary")
            isSpacing = false
            themeList.add("spacing-s")
            justifyContentMode = FlexComponent.JustifyContentMode.END
            // Starts hidden; updateMaxAgeFields shows it only for type ALL when the field can be
            // edited.
            isVisible = false
            alignItems = FlexComponent.Alignment.BASELINE
            add(
                sinceLastExecutionField,
                Label(Intl.format("since last execution, or within last")),
                maxAgeField
            )
        }
        add(maxAgeLayout)
    }

    private fun checkExists(name: String?) {
        // Does nothing when the converter has no data. A wildcard checks that its group exists and
        // is a group, using ROOT when the name has no group. Any other name must be a job. An
        // empty result or an unparsable name clears the warning.
        converter.data?.let { data ->
            setWarningMessage(Name.parse(name)?.let { name ->
                when {
                    name.isWildcard -> {
                        val group = name.group ?: Name.ROOT
                        if (!data.isGroup(group)) {
                            if (data.exists(group)) Intl.format("$group is not a group")
                            else Intl.format("$group does not exist")
                        } else ""
                    }
                    !data.isJob(name) -> {
                        if (data.exists(name)) Intl.format("Not a job")
                        else Intl.format("Job does not exist")
                    }
                    else -> ""
                }
            } ?: "")
        }
    }

    private fun setType(type: Condition.Type) {
        this.type = type
        // The label, tooltip and max-age visibility are updated inside access(this), while the
        // type field is assigned right away.
        access(this) {
            typeMenu.element.setText(type.tag)
            Tooltip.set(typeWrapper, type.description)
            updateMaxAgeFields()
        }
    }

    private fun setStatus(status: ResultState) {
        this.status = status
        access(this) {
            statusMenu.element.setText(status.label)
        }
    }

    private fun setWarningMessage(warningMessage: String?) {
        this.warningMessage = warningMessage
        setMessage(warningMessage, false)
    }

    // a non-blank error message takes precedence over the current warning
    private fun setMessage(message: String?, error: Boolean = true) {
        // An error that is blank or missing, or any warning call, falls back to the stored
        // warning. For example, setErrorMessage(null) while the warning is "Not a job" shows "Not
        // a job" again.
        val (msg, warning) = when {
            error && !message.isNullOrBlank() -> Pair(message, false)
            else -> Pair(warningMessage, true)
        }
        when {
            msg.isNullOrBlank() -> {
                nameField.removeClassName("bc-warning")
                nameField.isInvalid = false
                Tooltip.clear(nameWrapper)
            }
            // When read-only, the field is never marked invalid and the message appears only as a
            // tooltip on the wrapper.
            isReadOnly -> {
                nameField.classNames.set("bc-warning", warning)
                nameField.isInvalid = false
                Tooltip.set(nameWrapper, msg)
            }
            else -> {
                // When editable, the message shows as the field's error, and the bc-warning class
                // marks it as a warning and not an error.
                nameField.classNames.set("bc-warning", warning)
                nameField.errorMessage = msg
                nameField.isInvalid = true
                Tooltip.clear(nameWrapper)
            }
        }
    }

    private fun updateMaxAgeFields() {
        val isTypeAll = type == Condition.Type.ALL
        val readOnly = isReadOnly
        maxAgeLayout.isVisible = isTypeAll && !readOnly
        // The clock icon shows only when the field is read-only, the type is ALL and the max age
        // is greater than 0. For example, a max age of 0 hides it, while a positive one adds a
        // tooltip reading "Within last" with the period.
        val showMaxAgeIcon = if (readOnly && value.maxAge != null && isTypeAll && (value.maxAge?.value ?: 0) > 0) {
            Tooltip.set(maxAgeIcon, "Within last " + value.maxAge!!.toString(true))
            true
        } else false
        maxAgeIcon.isVisible = showMaxAgeIcon
    }

    /**
     * Each entry holds either a state or a result. The failed flag marks the results listed under
     * FAILED in the status menu.
     */
    private enum class ResultState(val state: Status.State?, val result: Status.Result?, val failed: Boolean = false) {
        RUNNING(Status.State.RUNNING, null),
        STOPPED(Status.State.STOPPED, null),
        SUCCESS(null, Status.Result.SUCCESS),
        FAILED(null, Status.Result.FAILED),
        ERROR(null, Status.Result.ERROR, true),
        MISSED(null, Status.Result.MISSED, true),
        KILLED(null, Status.Result.KILLED, true),
        EXCEPTION(null, Status.Result.EXCEPTION, true),
        UNKNOWN(null, null);

        /**
         * Uses the state's label, then the result's label, and falls back to "Unknown".
         */
        val label = state?.label ?: result?.label ?: "Unknown"

        companion object {
            fun valueOf(state: Status.State?, result: Status.Result?): ResultState {
                return when {
                    // Results are checked before states, so a RUNNING state with a FAILED result
                    // maps to FAILED, and a state and result that are both null map to SUCCESS.
                    result == Status.Result.SUCCESS || (state == null && result == null) -> SUCCESS
                    result == Status.Result.FAILED -> FAILED
                    result == Status.Result.ERROR -> ERROR
                    result == Status.Result.MISSED -> MISSED
                    result == Status.Result.KILLED -> KILLED
                    result == Status.Result.EXCEPTION -> EXCEPTION
                    state == Status.State.RUNNING -> RUNNING
                    state == Status.State.STOPPED -> STOPPED
                    else -> UNKNOWN
                }
            }
        }
    }
}
