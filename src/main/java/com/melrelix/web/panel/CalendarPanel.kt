/*
 * Edits one calendar in a tabbed form: name and description on top, a Status tab with access,
 * in-use and timestamp fields plus a refresh button, and a Details tab with included and excluded
 * iCalendar lists. Selections and updates from the shared NameData come in through nameSelected
 * and nameUpdated, which load a CalendarBean with setValue. setValue then fills the status fields
 * from NameData lookups. A save goes through valueChanged, which picks rename, update or create
 * and sends the matching CalendarCommand through NameData. Every lookup and command goes through
 * the data property, so nothing loads and every save returns false until that NameData is set.
 */
package com.melrelix.web.panel

import com.melrelix.core.Configs
import com.melrelix.core.Name
import com.melrelix.core.security.ACL
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.CalendarCommand.Action
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.component.ICalendarsField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.TextField
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.CalendarBean
import com.melrelix.web.data.NameData
import com.melrelix.web.data.NameData.SelectListener
import com.melrelix.web.data.NameData.Selected
import com.melrelix.web.data.NameData.Type
import com.melrelix.web.data.NameData.UpdateListener
import com.melrelix.web.data.NameData.UpdateType
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl.format
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.validator.NameValidator
import com.melrelix.web.validator.RequiredValidator
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI
import kotlin.math.max

/**
 * The base form gets the title, icon, a help text and a binder whose property names in the bind
 * calls below ("name", "description", "includes", "excludes") are resolved on CalendarBean.
 */
class CalendarPanel :
    FormPanel<CalendarBean>(
        format("Calendar"),
        Icon.CALENDAR,
        format("Select or create a calendar using the Jobs/Calendar panel."),
        Binder(CalendarBean::class.java)
    ),
    SelectListener, UpdateListener, HasName {

    /**
     * The converter and validator are kept as fields so the data setter can hand them the shared
     * NameData, and setValue can tell the validator which name belongs to the loaded calendar.
     */
    private val nameConverter = NameConverter()
    private val nameValidator = NameValidator(null, Type.CALENDAR)
    private val nameField: TextField
    /**
     * Toggled in setEnabled, so the name can be dragged elsewhere only while the form is not being
     * edited.
     */
    private val nameFieldDragSource: DragSource<TextField>
    private val nameTarget: DropTarget<TextField>
    private val descriptionField: TextField
    private val statusView: Tab
    private val detailsView: Tab
    private val views: Tabs
    private val accessField: CheckboxGroup<ACL.Permission>
    /**
     * The in-use tooltip listing jobs is set on this span rather than on the disabled checkbox
     * inside it.
     */
    private val inUseWrapper: Span
    private val inUseField: Checkbox
    private val updatedField: TextField
    private val refreshedField: TextField
    private val includesField: ICalendarsField
    private val excludesField: ICalendarsField
    private val statusControls: StatusControls

    init {
        setId("calendar-panel")
        nameField = TextField().apply { setSizeFull() }
        val nameItem = addFormItem(nameField, format("Name"))
        // Marks the name as the form's key, which valueChanged checks through keyChanged to tell a
        // rename from a plain update.
        setKeyField(nameItem)
        nameItem
            .setBinding(
                binder
                    .forField(nameField)
                    .withValidator(RequiredValidator())
                    .withConverter(nameConverter)
                    .withValidator(nameValidator)
                    .bind("name")
            )
        // setValue switches the validator off for a new calendar; it comes back on at first focus,
        // and leaving the field revalidates the binding at once.
        nameField.addFocusListener { nameValidator.active = true }
        nameField.addBlurListener { nameItem.binding?.validate() }
        nameFieldDragSource = DragDrop.createSource(nameField, DragDrop.Type.CALENDER)
        nameTarget = DragDrop.createTarget(nameField, DragDrop.Type.GROUP)
        // A dropped name is copied into the field only while DragDrop reports this target active,
        // and the assignment goes through access like the other UI changes here.
        nameTarget.addDropListener { event ->
            if (DragDrop.isActive(nameTarget)) {
                DragDrop.getValue(event)?.let { name ->
                    access(this) { nameField.value = name.toString() }
                }
            }
        }
        descriptionField = TextField().apply { setWidthFull() }
        val descriptionItem = addFormItem(descriptionField, format("Description"))
        descriptionItem.setBinding(binder.forField(descriptionField).bind("description"))
        statusView = Tab(format("Status"))
        detailsView = Tab(format("Details"))
        views = Tabs(statusView, detailsView)
        val viewsItem = addFormItem(views, "")
        viewsItem.isCanEnable = false
        // Switching tabs recomputes which controls are visible.
        views.addSelectedChangeListener { updateView() }
        accessField = CheckboxGroup()
        // ANY is not offered as a choice; setValue leaves it out of the ticked set as well.
        accessField
            .setItems(ACL.Permission.READ, ACL.Permission.EXECUTE, ACL.Permission.WRITE)
        accessField.setItemLabelGenerator { p -> p.label }
        // The third argument files the item under the Status tab, which updateView shows or hides
        // through show(selectedView).
        addFormItem(accessField, format("Access"), statusView)
        inUseWrapper = Span()
        inUseField = Checkbox().apply { isEnabled = false }
        inUseWrapper.add(inUseField)
        addFormItem(inUseWrapper, format("In use"), statusView)
        updatedField = TextField().apply { setWidthFull() }
        addFormItem(updatedField, format("Updated"), statusView)
        refreshedField = TextField().apply { setWidthFull() }
        addFormItem(refreshedField, format("Refreshed"), statusView)
        includesField = ICalendarsField().apply { setWidthFull() }
        val includesItem =
            addFormItem(includesField, format("Includes"), detailsView)
        // ICalendarsField serves as its own validator.
        includesItem.setBinding(binder.forField(includesField).withValidator(includesField).bind("includes"))
        excludesField = ICalendarsField().apply { setWidthFull() }
        val excludesItem =
            addFormItem(excludesField, format("Excludes"), detailsView)
        // The excludes binding also runs DuplicateValidator, which checks both lists together.
        excludesItem
            .setBinding(
                binder
                    .forField(excludesField)
                    .withValidator(excludesField)
                    .withValidator(DuplicateValidator())
                    .bind("excludes")
            )
        statusControls = StatusControls()
        addFooterItem(statusControls)
        // Applies tab visibility before any calendar is loaded; with no NameData yet, both the
        // edit controls and the status controls end up hidden.
        updateView()
    }

    override var data: NameData?
        get() = super.data
        set(value) {
            // Shares the same name data with the sub-fields, converter and validator, and listens
            // for selections and updates from it, once however often the same data is set.
            val old = super.data
            super.data = value
            includesField.data = value
            excludesField.data = value
            nameConverter.data = value
            nameValidator.data = value
            // Identity comparison: setting the same object again does not register the listeners
            // twice, but a different object is registered even if equal.
            if (value !== old) {
                value?.addSelectListener(this)
                value?.addUpdateListener(this)
            }
        }

    /**
     * Reads the name from the field text. Timestamps are filled only for a stored calendar, while
     * the in-use state is set for any name that parses.
     */
    private fun refreshDatesInUse() {
        access(this) {
            val name = name
            if (name != null) {
                val nameData = data
                nameData?.calendars?.get(name)?.let { calendar ->
                    updatedField.value = format(calendar.lastUpdated)
                    // latest refresh time over all included and excluded iCalendars
                    val refreshed =
                        calendar.inclusiveCalendars
                            .fold(0L) { max, uri ->
                                max(max, nameData?.icalendars?.get(uri)?.lastRefreshed ?: 0L)
                            }
                            .let {
                                // The fold continues from the include maximum, so includes
                                // refreshed at 100 and 250 and an exclude at 180 give 250; an
                                // unknown URI counts as 0.
                                calendar.exclusiveCalendars.fold(it) { max, uri ->
                                    max(max, nameData?.icalendars?.get(uri)?.lastRefreshed ?: 0L)
                                }
                            }
                    // A maximum of 0 means none was ever refreshed, so the field is left empty
                    // instead of showing a zero time.
                    refreshedField.value =
                        if (refreshed > 0L) format(refreshed) else ""
                }
                val jobs = data?.calendarJobs?.get(name)
                // With jobs present the box is ticked and the tooltip lists them one per line; a
                // null or empty list unticks it and drops the tooltip.
                if (jobs != null && jobs.isNotEmpty()) {
                    inUseField.value = true
                    Tooltip.set(inUseWrapper, jobs.joinToString("\n"))
                } else {
                    inUseField.value = false
                    Tooltip.clear(inUseWrapper)
                }
            }
        }
    }

    /**
     * Recomputes visibility for the selected tab: edit controls belong to Details, the refresh
     * button to Status.
     */
    private fun updateView() {
        val selectedView = views.selectedTab
        val showStatus = selectedView == statusView
        access(this) {
            show(selectedView)
            val name = value?.name
            val d = data
            // Edit controls appear only on the Details tab and only with write permission; the ==
            // true check turns a missing NameData into false.
            showControls(!showStatus, d?.canWrite(name) == true)
            // The refresh button shows only on the Status tab and only with execute permission.
            statusControls.isVisible = showStatus && d?.canExecute(name) == true
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        nameFieldDragSource.isDraggable = !enabled
        // A stored calendar used by jobs has its name locked while editing. The tooltip says why.
        // A new calendar is in use by none, whatever the calendar shown before it was.
        if (enabled && inUseField.value && isUpdate()) {
            nameField.isReadOnly = true
            Tooltip.set(nameField, format("Calendar is in use"))
        } else {
            Tooltip.clear(nameField)
        }
        // While editing, the Status tab cannot be picked.
        statusView.isEnabled = !enabled
    }

    /**
     * Goes through nameSelected, so the read-permission and unchanged-JSON checks apply; names
     * NameData does not see as calendars are ignored.
     */
    fun setValue(name: Name) {
        data?.let {
            if (it.isCalendar(name)) {
                nameSelected(Selected(name, Type.CALENDAR))
            }
        }
    }

    override fun setValue(value: CalendarBean, update: Boolean, editable: Boolean) {
        super.setValue(value, update, editable)
        val name = value.name
        if (name != null) {
            val acl = data?.getACL(name)
            // A calendar without an ACL shows no permissions ticked; ANY shows as every permission it holds.
            val permissions = ACL.Permission.values().filter { it != ACL.Permission.ANY && acl?.hasPermission(it) == true }.toSet()
            accessField.setValue(permissions)
        }
        // The validator learns the loaded name as its own and is switched on only for a stored
        // calendar being updated.
        nameValidator.self = name
        nameValidator.active = update
        val calendar = if (name != null) data?.calendars?.get(name) else null
        // For a name with no stored calendar, such as a fresh one from createName, the status
        // fields are emptied and the validator has no own name, so the name is checked as a new
        // one.
        if (calendar == null) {
            inUseField.clear()
            updatedField.clear()
            refreshedField.clear()
            nameValidator.self = null
        } else {
            nameValidator.self = name
            refreshDatesInUse()
        }
    }

    /**
     * A key change wins: renaming a stored calendar takes the rename path even though isUpdate is
     * also true.
     */
    override fun valueChanged(value: CalendarBean): Boolean {
        return if (keyChanged())
            renameCalendar(value)
        else if (isUpdate()) updateCalendar(value) else createCalendar(value)
    }

    /**
     * On success the bean is reloaded as an update, so the next save updates it, and the new name
     * is selected through NameData. A missing NameData or a failed result returns false and leaves
     * the form as it was.
     */
    private fun createCalendar(calendarBean: CalendarBean): Boolean {
        val nameData = data
        val success =
            nameData
                ?.executeCommand(CalendarCommand(calendarBean.calendar, Action.CREATE))
                ?.result
                ?.wasSuccess()
                ?: false
        if (success) {
            setValue(calendarBean, update = true, editable = true)
            calendarBean.name?.let {
                data?.select(Selected(it, Type.CALENDAR), true)
            }
        }
        return success
    }

    private fun updateCalendar(calendarBean: CalendarBean): Boolean {
        val nameData = data
        // Returns false when NameData is missing or the command fails.
        return nameData
            ?.executeCommand(CalendarCommand(calendarBean.calendar, Action.UPDATE))
            ?.result
            ?.wasSuccess()
            ?: false
    }

    // a rename creates the calendar under the new name, then deletes the old one
    private fun renameCalendar(calendarBean: CalendarBean): Boolean {
        // Stays false if the name does not parse or NameData is missing; the old calendar is
        // deleted only after the create succeeded, so a failed create leaves it untouched.
        var success = false
        val name = calendarBean.name
        if (name != null) {
            val nameData = data
            if (nameData != null) {
                success =
                    nameData
                        .executeCommand(CalendarCommand(calendarBean.calendar, Action.CREATE))
                        .result
                        .wasSuccess()
                if (success) {
                    // keyValue holds the stored name as text. The delete's result becomes the
                    // overall result, and the new name is selected whatever that result is.
                    val oldName = keyValue as String
                    success =
                        nameData
                            .executeCommand(CalendarCommand(Name.parse(oldName), Action.DELETE))
                            .result
                            .wasSuccess()
                    nameData.select(name)
                }
            }
        }
        return success
    }

    override fun nameSelected(selected: Selected) {
        val name = selected.name
        val type = selected.type
        // Only calendar selections the user may read are handled; other types and unreadable names
        // leave the form unchanged.
        if (name != null && type === Type.CALENDAR) {
            val nameData = data
            if (nameData != null && nameData.canRead(name)) {
                nameData.calendars.get(name)?.let { calendar ->
                    val json = calendar.toJSON()
                    val current = value?.calendar?.toJSON()
                    // Comparing JSON skips reloading a calendar identical to the one shown, so
                    // selecting it again does not reset the form.
                    if (json != current) {
                        setValue(CalendarBean(calendar), true, nameData.canWrite(name))
                    }
                }
                    ?: createName(name)
            }
        }
    }

    override fun nameUpdated(name: Name, type: UpdateType) {
        // Reacts only to updates of the calendar shown, judged by the name in the field.
        if (type === UpdateType.UPDATE && name == this.name) {
            val selectedView = views.selectedTab
            nameSelected(Selected(name, Type.CALENDAR))
            // If reloading moved the tab selection, the tab the user had open is restored.
            if (views.selectedTab != selectedView) {
                access(this) { views.selectedTab = selectedView }
            }
        }
    }

    override fun createName(name: Name) {
        // Loads a fresh Calendar with only the name set, as a new, editable entry.
        setValue(CalendarBean(Calendar(name)), update = false, editable = true)
        // Clears the stored key, since the new calendar has no earlier name for keyChanged to
        // compare against.
        keyValue = null
        // A new calendar opens on Details, where includes and excludes are entered.
        views.selectedTab = detailsView
        if (Configs.get("melrelix.web.focus") as Boolean) {
            nameField.focus()
        }
        // Runs after the tab switch so the controls match the Details tab.
        updateView()
    }

    /**
     * Parsed from the text in the name field rather than the bound bean, so it follows unsaved
     * edits.
     */
    override val name: Name? get() = Name.parse(nameField.value, null)

    /**
     * Adds the name validator's verdict on the current field text to the base form's checks.
     */
    override fun isValid(): Boolean = super.isValid() && nameValidator.isValid(name)

    /**
     * Right-aligned footer holding the refresh button, shown by updateView only on the Status tab.
     */
    private inner class StatusControls : HorizontalLayout() {

        private val refreshButton: Button

        init {
            setWidthFull()
            justifyContentMode = FlexComponent.JustifyContentMode.END
            refreshButton = Button()
            refreshButton.icon = Icon.REFRESH.asComponent()
            // The button disables itself when clicked and is enabled again after the refresh
            // command returns, and then the timestamps and in-use state are reread.
            refreshButton.setDisableOnClick(true)
            refreshButton.addClickListener {
                value?.name?.let {
                    data
                        ?.executeCommand(CalendarCommand(it, Action.REFRESH))
                    refreshButton.isEnabled = true
                    refreshDatesInUse()
                }
            }
            Tooltip.set(refreshButton, format("Refresh calendar"))
            add(refreshButton)
        }
    }

    // flags calendars that appear more than once across includes and excludes
    inner class DuplicateValidator : com.vaadin.flow.data.binder.Validator<List<URI>> {

        /**
         * Ignores the passed value and scans both fields, so a change on either side is judged
         * against the other. Includes [a, b] and excludes [b, c] give duplicates {b}; a URI listed
         * twice in one field also counts.
         */
        override fun apply(
            value: List<URI>?,
            context: ValueContext?
        ): ValidationResult {
            val uris = mutableSetOf<URI>()
            val duplicates = mutableSetOf<URI>()
            includesField.value.forEach { if (!uris.add(it)) duplicates.add(it) }
            excludesField.value.forEach { if (!uris.add(it)) duplicates.add(it) }
            // Every entry, in both fields, whose URI is among the duplicates is marked.
            includesField.entries.forEach { it.field.let { field -> field.isDuplicate = duplicates.contains(field.value) } }
            excludesField.entries.forEach { it.field.let { field -> field.isDuplicate = duplicates.contains(field.value) } }
            // The readable message is put on the excludes field, clearing it when no duplicates
            // remain.
            return if (duplicates.isEmpty()) {
                excludesField.error = ""
                ValidationResult.ok()
            } else {
                excludesField.error = format("One or more duplicate includes/excludes")
                ValidationResult.error("")
            }
        }
    }
}
