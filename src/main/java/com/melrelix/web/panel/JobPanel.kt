/*
 * Shows one job's settings and run status, and lets a user create, edit, rename, enable, start or
 * kill it. The init block builds every field and binds most of them by property name to the
 * JobBean binder. It tags each item with the job types or the Status/Details tab it belongs to, so
 * show() in updateView can reveal only the relevant ones. Setting data registers the panel for
 * NameData selection and refresh events and creates the mode and confirm validators; nameSelected
 * and onDataChange then load a JobBean through setValue, which ends in updateView. Saving goes
 * through valueChanged, which sends JobCommand messages, while StatusControls turns the job's
 * current Status into Start/Kill buttons and the state text.
 */
package com.melrelix.web.panel

import com.melrelix.core.Configs
import com.melrelix.core.Name
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.Job
import com.melrelix.core.job.JobConfirmValidator
import com.melrelix.core.job.JobModeValidator
import com.melrelix.core.job.Status
import com.melrelix.core.job.URLJob
import com.melrelix.core.security.ACL
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.JobControl
import com.melrelix.web.component.EventsField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.IndeterminateCheckbox
import com.melrelix.web.component.JobModeField
import com.melrelix.web.component.JobStatusesField
import com.melrelix.web.component.PeriodField
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.component.SchedulesField
import com.melrelix.web.component.UserHostField
import com.melrelix.web.converter.FileConverter
import com.melrelix.web.converter.FileToURLConverter
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.converter.URIConverter
import com.melrelix.web.converter.URLConverter
import com.melrelix.web.data.JobBean
import com.melrelix.web.data.NameData
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Modifiers
import com.melrelix.web.util.Tooltip
import com.melrelix.web.validator.CommandValidator
import com.melrelix.web.validator.FileValidator
import com.melrelix.web.validator.JDBCURIValidator
import com.melrelix.web.validator.NameValidator
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.grid.GridSingleSelectionModel
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.component.textfield.TextArea
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener
import com.vaadin.flow.data.renderer.TextRenderer
import com.vaadin.flow.data.validator.EmailValidator
import java.util.TimeZone

/**
 * JobPanel displays and allows editing of a Job.
 */
class JobPanel :
    FormPanel<JobBean>("Job", Icon.JOB, Intl.format("Select or create a job using the Jobs/Calendar panel."), Binder(JobBean::class.java)),
    NameData.SelectListener,
    DataProviderListener<Name>,
    HasName
{
    // Turns the name text into a Name; it receives the current NameData each time data is set.
    private val nameConverter: NameConverter
    private val nameValidator: NameValidator
    // Null until data is set, then taken for the connection's Hazelcast instance;
    // updateEffectiveJobMode reads the effective mode from it.
    private var modeValidator: JobModeValidator? = null
    // Null until data is set; while null, updateJobConfirmLabel always shows an empty label.
    private var confirmValidator: JobConfirmValidator? = null
    // Type given to a job started with createName; it starts as COMMAND.
    internal var lastType = Job.Type.COMMAND
    // Optional; when set, a history row clicked by the user brings jobOutputPanel to the front
    // through it.
    var desktopView: DesktopView? = null
    // Receives the Status of the selected history row; while null, history selection has no
    // effect.
    var jobOutputPanel: JobOutputPanel? = null
    private val statusControls: StatusControls
    private val nameField: TextField
    private val descriptionField: TextField
    internal val modeField: JobModeField
    internal val statusView: Tab
    internal val detailsView: Tab
    internal val views: Tabs
    internal val typeField: Select<Job.Type>
    private val userHostField: UserHostField
    private val commandField: TextField
    private val inputField: TextArea
    private val imageField: TextField
    private val emailField: TextField
    private val subjectField: TextField
    private val messageField: TextArea
    private val uriField: TextField
    private val sqlField: TextArea
    private val delayField: PeriodField
    private val urlField: TextArea
    private val methodField: RadioButtonGroup<URLJob.Method>
    private val contentField: TextArea
    private val propertiesField: PropertiesField
    internal lateinit var outputField: TextField
    private val confirmField: IndeterminateCheckbox
    private val timeZoneField: Select<TimeZone>
    // Accepts an empty value, but a given value must name an existing calendar.
    internal val calendarValidator: NameValidator
    // Kept as a field as well as on its form item, so code outside init can reach the calendar
    // binding directly.
    internal lateinit var calendarBinding: Binder.Binding<JobBean, Name>
    private val calendarField: TextField
    private val calendarTarget: DropTarget<TextField>
    private val accessField: CheckboxGroup<ACL.Permission>
    private val stateField: TextField
    private val historyField: JobStatusesField
    internal val schedulesField: SchedulesField
    internal lateinit var eventsField: EventsField

    // Items are added in on-screen order. The extra argument to addFormItem, either job types or a
    // tab, tags the item so that show(tab) and show(tab, type) in updateView decide its
    // visibility.
    init {
        setId("job")

        nameConverter = NameConverter()
        nameValidator = NameValidator()

        statusControls = StatusControls()
        // The footer holds Start/Kill; updateView shows it only on the Status tab and only when
        // the user may execute the job.
        addFooterItem(statusControls)

        nameField = TextField()
        nameField.setWidthFull()
        val nameItem = addFormItem(nameField, Intl.format("Name"))
        // The name item is the form key: valueChanged uses keyChanged() to detect a rename, and
        // renameJob parses the old keyValue to delete the previous job.
        keyField = nameItem
        // Runs the required check first, then converts the text to a Name, then validates that
        // Name.
        nameItem.binding = binder.forField(nameField)
                .asRequired()
                .withConverter(nameConverter)
                .withValidator(nameValidator)
                .bind("name")
        nameField.addValueChangeListener(JobPanelNameListener(this))
        // Validates on blur, so an error shows as soon as the user leaves the field rather than
        // only on save.
        nameField.addBlurListener { nameItem.binding?.validate() }
        // The name can be dragged as a Name; calendarField is one of the targets that accepts Name
        // drops.
        DragDrop.createSource(nameField, Name::class.java)
        
        descriptionField = TextField()
        descriptionField.setClearButtonVisible(true)
        descriptionField.setWidthFull()
        addFormItem(descriptionField, Intl.format("Description")).binding = binder.forField(descriptionField)
                .bind("description")

        modeField = JobModeField()
        modeField.locked = true
        modeField.setWidthFull()
        modeField.addValueChangeListener(JobPanelModeListener(this))
        val modeItem = addFormItem(modeField, Intl.format("Mode"))
        modeItem.binding = binder.forField(modeField)
                .bind("mode")
        // Excluded from the panel's general enabling; stateChanged sets modeField.isEnabled
        // itself.
        modeItem.isCanEnable = false

        statusView = Tab(Intl.format("Status"))
        detailsView = Tab(Intl.format("Details"))
        views = Tabs(statusView, detailsView)
        // The tab strip is an unlabelled item excluded from enabling; each tab change reruns
        // updateView to show the items tagged for that tab.
        addFormItem(views, "").isCanEnable = false
        views.addSelectedChangeListener { updateView() }

        // Added after views exists; Vaadin calls value change listeners in the order they were
        // added, so JobPanelModeListener runs before this one.
        modeField.addValueChangeListener(JobPanelTabListener(this))

        typeField = Select()
        typeField.addClassName("bc-job-type")
        typeField.setItemLabelGenerator { it.label }
        // With no argument only non-internal types are listed and the first one is selected.
        setJobTypes()
        typeField.addValueChangeListener(JobPanelTypeListener(this))
        // Tagged with detailsView rather than a type, so it is visible on the Details tab whatever
        // type is chosen.
        addFormItem(typeField, Intl.format("Type"), detailsView).binding = binder.forField(typeField)
                .bind("type")

        userHostField = UserHostField()
        userHostField.setWidthFull()
        // The field is its own validator and receives NameData through the data setter.
        addFormItem(userHostField, Intl.format("User/Host"), Job.Type.COMMAND).binding = binder.forField(userHostField)
                .asRequired()
                .withValidator(userHostField)
                .bind("userHost")

        commandField = TextField()
        commandField.setClearButtonVisible(true)
        commandField.setWidthFull()
        // Shared by COMMAND and CONTAINER, so it stays visible when switching between those two
        // types.
        val commandItem = addFormItem(commandField, Intl.format("Command"), Job.Type.COMMAND, Job.Type.CONTAINER)
        commandItem.binding = binder.forField(commandField)
                .asRequired()
                .withValidator(CommandValidator())
                .bind("command")
        commandField.addBlurListener { commandItem.binding?.validate() }

        inputField = TextArea()
        inputField.addClassName("bc-input")
        inputField.setClearButtonVisible(true)
        inputField.setWidthFull()
        addFormItem(inputField, Intl.format("Input"), Job.Type.COMMAND).binding = binder.forField(inputField)
                .bind("input")

        imageField = TextField()
        imageField.setWidthFull()
        val imageItem = addFormItem(imageField, Intl.format("Image"), Job.Type.CONTAINER)
        imageItem.binding = binder.forField(imageField)
                .asRequired()
                .bind("image")
        imageField.addBlurListener { imageItem.binding?.validate() }

        emailField = TextField()
        emailField.setWidthFull()
        val emailItem = addFormItem(emailField, Intl.format("Email"), Job.Type.MAIL)
        emailItem.binding = binder.forField(emailField)
                .asRequired()
                .withValidator(EmailValidator(Intl.format("Invalid email address")))
                .bind("email")
        emailField.addBlurListener { emailItem.binding?.validate() }

        subjectField = TextField()
        subjectField.setWidthFull()
        val subjectItem = addFormItem(subjectField, Intl.format("Subject"), Job.Type.MAIL)
        subjectItem.binding = binder.forField(subjectField)
                .asRequired()
                .bind("subject")
        subjectField.addBlurListener { subjectItem.binding?.validate() }

        messageField = TextArea()
        messageField.setClearButtonVisible(true)
        messageField.setWidthFull()
        addFormItem(messageField, Intl.format("Message"), Job.Type.MAIL).binding = binder.forField(messageField)
                .bind("message")

        uriField = TextField()
        uriField.setWidthFull()
        val uriItem = addFormItem(uriField, Intl.format("URL"), Job.Type.SQL)
        // The text must be present, is converted to a URI, and is then checked by
        // JDBCURIValidator.
        uriItem.binding = binder.forField(uriField)
                .asRequired()
                .withConverter(URIConverter())
                .withValidator(JDBCURIValidator(null))
                .bind("uri")

        sqlField = TextArea()
        sqlField.setWidthFull()
        val sqlItem = addFormItem(sqlField, Intl.format("SQL"), Job.Type.SQL)
        sqlItem.binding = binder.forField(sqlField)
                .asRequired()
                .bind("sql")
        sqlField.addBlurListener { sqlItem.binding?.validate() }

        delayField = PeriodField()
        val delayItem = addFormItem(delayField, Intl.format("Delay"), Job.Type.TRIGGER)
        delayItem.binding = binder.forField(delayField)
                .asRequired()
                .bind("delay")

        urlField = TextArea()
        urlField.setWidthFull()
        val urlItem = addFormItem(urlField, Intl.format("URL"), Job.Type.URL)
        urlItem.binding = binder.forField(urlField)
                .asRequired()
                .withConverter(URLConverter())
                .bind("url")

        methodField = RadioButtonGroup()
        methodField.setWidthFull()
        methodField.setItems(URLJob.Method.values().asList())
        methodField.setRenderer(TextRenderer<URLJob.Method> {
            it.label
        })
        // Defaults to GET before binding, which keeps Content hidden until a body method is
        // picked.
        methodField.value = URLJob.Method.GET
        addFormItem(methodField, Intl.format("Method"), Job.Type.URL).binding = binder.forField(methodField)
                .bind("method")
        // For example, switching from GET to POST while the Details tab shows a URL job makes
        // Content visible through updateContentField.
        methodField.addValueChangeListener(JobPanelMethodListener(this))

        contentField = TextArea()
        contentField.setWidthFull()
        addFormItem(contentField, Intl.format("Content"), Job.Type.URL).binding = binder.forField(contentField)
                .bind("content")

        propertiesField = PropertiesField()
        // updateView passes the current type to propertiesField.setJobType, so the properties
        // shown follow the selected type.
        addFormItem(propertiesField, Intl.format("Properties"), detailsView).apply {
            addClassName("bc-properties")
            binding = binder.forField(propertiesField)
                    .withValidator(propertiesField)
                    .bind("properties")
        }
        propertiesField.addValueChangeListener(JobPanelPropertiesListener(this))

        outputField = TextField()
        outputField.setClearButtonVisible(true)
        outputField.setWidthFull()
        // Text becomes a file, is checked by FileValidator, which also receives propertiesField,
        // and is then turned into a URL before it reaches the bean's output property.
        addFormItem(outputField, Intl.format("Output"), detailsView).binding = binder.forField(outputField)
                .withConverter(FileConverter())
                .withValidator(FileValidator(propertiesField = propertiesField))
                .withConverter(FileToURLConverter())
                .bind("output")

        confirmField = IndeterminateCheckbox()
        // The indeterminate state is the null value; only then does updateJobConfirmLabel show the
        // validator's message as the label.
        confirmField.setIndeterminate(true)
        confirmField.setLabel("")
        confirmField.addValueChangeListener(JobPanelConfirmListener(this))
        addFormItem(confirmField, Intl.format("Confirm"), detailsView).binding = binder.forField(confirmField)
                .bind("confirm")
        
        timeZoneField = Select()
        // Zones are listed by id in alphabetical order, with UTC preselected; updateJobStatus
        // formats the next run time in the selected zone.
        timeZoneField.setItems(TimeUtils.timeZones.values.sortedBy { it.id })
        timeZoneField.setItemLabelGenerator { it.id }
        timeZoneField.value = TimeUtils.timeZoneUTC
        addFormItem(timeZoneField, Intl.format("Timezone"), detailsView).binding = binder.forField(timeZoneField)
                .bind("timeZone")

        calendarValidator = NameValidator(type = NameData.Type.CALENDAR, required = false, exists = true)
        calendarField = TextField()
        calendarField.setClearButtonVisible(true)
        calendarField.setWidthFull()
        val calendarItem = addFormItem(calendarField, Intl.format("Calendar"))
        // The Calendar item has no tab or type tag.
        calendarBinding = binder.forField(calendarField)
                .withConverter(NameConverter())
                .withValidator(calendarValidator)
                .bind("calendar")
        calendarItem.binding = calendarBinding
        calendarTarget = DragDrop.createTarget(calendarField, Name::class.java)
        // The drop is ignored unless DragDrop reports this target active. The value is written
        // inside UI.access as plain text, so the binder converts and validates it like typed
        // input.
        calendarTarget.addDropListener {
            if (DragDrop.isActive(calendarTarget)) {
                val name = DragDrop.getValue(it)
                if (name != null) {
                    UI.getCurrent().access {
                        calendarField.setValue(name.toString())
                    }
                }
            }
        }

        // Display only: it has no binding and setValue fills it from the job's ACL; ANY is not
        // offered as a choice.
        accessField = CheckboxGroup()
        accessField.setItems(ACL.Permission.READ, ACL.Permission.EXECUTE, ACL.Permission.ENABLE, ACL.Permission.WRITE)
        accessField.setItemLabelGenerator { it.label }
        addFormItem(accessField, Intl.format("Access"), statusView)

        // Unbound; updateJobStatus writes it and StatusControls.update clears it.
        stateField = TextField()
        stateField.setWidthFull()
        addFormItem(stateField, Intl.format("State"), statusView)

        historyField = JobStatusesField()
        (historyField.selectionModel as GridSingleSelectionModel<*>).isDeselectAllowed = false
        // A tab index of -1 keeps the history grid out of keyboard tab order.
        historyField.tabIndex = -1
        historyField.setWidthFull()
        addFormItem(historyField, Intl.format("History"), statusView)
        // Every selection pushes the row's Status, or null, into jobOutputPanel; only a user click
        // on a row with a status also switches the desktop to that panel.
        historyField.addSelectionListener {
            jobOutputPanel?.also { panel ->
                val status = it.firstSelectedItem.orElse(null)?.status
                panel.setValue(status)
                if (status != null && it.isFromClient) desktopView?.selectPanel(panel)
            }
        }

        schedulesField = SchedulesField()
        schedulesField.setEditable(true)
        schedulesField.addValueChangeListener(JobPanelScheduleListener(this))
        // Schedules validate themselves, and their changes also go to JobPanelScheduleListener.
        addFormItem(schedulesField, Intl.format("Schedules"), detailsView).binding = binder.forField(schedulesField)
                .withValidator(schedulesField)
                .bind("schedules")

        eventsField = EventsField()
        eventsField.setEditable(true)
        addFormItem(eventsField, Intl.format("Events"), detailsView).apply {
            addClassName("bc-select")
            binding = binder.forField(eventsField)
                    .withValidator(eventsField)
                    .bind("events")
        }

        // The empty panel starts with mode DISABLED and the Status tab selected.
        modeField.value = Job.Mode.DISABLED
        views.selectedTab = statusView
    }

    // A non-null value registers this panel for selection and data events and creates both
    // validators for that connection's Hazelcast instance; the mode validator's listener refreshes
    // the effective mode only for actions on the shown job's name. Listeners are added again each
    // time a non-null value is set. The sub-components receive the value, null included, in every
    // case.
    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            value?.also {
                it.addSelectListener(this)
                it.addDataProviderListener(this)

                confirmValidator = JobConfirmValidator.getInstance(it.connection.hazelcast)

                modeValidator = JobModeValidator.getInstance(it.connection.hazelcast).apply {
                    addActionListener { name ->
                        if (name == this@JobPanel.name) updateEffectiveJobMode(name)
                    }
                }
            }
            calendarValidator.data = value
            eventsField.data = value
            nameConverter.data = value
            nameValidator.data = value
            userHostField.data = value
            historyField.data = value
        }

    // Sends a JobControl only when the requested mode differs from the stored one and the user can
    // write the job. For example, a stored ENABLED job changed to DISABLED sends the command; if
    // the reply is not a success, the field goes back to ENABLED. A name missing from data.jobs
    // has a null actual mode, so any mode is sent.
    internal fun updateJobMode(change: Job.Mode) {
        this@JobPanel.value?.also { bean ->
            bean.name.also { name ->
                val data = this@JobPanel.data
                if (data != null) {
                    val job = data.jobs[name]
                    val actual = job?.mode
                    if (change != actual && data.canWrite(name)) {
                        val reply = data.executeCommand(JobControl(name, change))
                        if (!reply.result.wasSuccess()) {
                            UI.getCurrent().access { modeField.value = actual }
                        }
                    }
                }
            }
        }
    }

    // Runs inside UI.access and does nothing when there is no current UI. The helper text is set
    // only when the mode comes from a group; otherwise it is cleared. With no name, no validator
    // or no mode info, the mode stays DISABLED, which disables the Start/Kill footer.
    private fun updateEffectiveJobMode(name: Name?) {
        var helper = ""
        var mode = Job.Mode.DISABLED
        UI.getCurrent()?.access {
            if (name != null && modeValidator != null) {
                val modeInfo = modeValidator?.getMode(name)
                if (modeInfo != null) {
                    mode = modeInfo.mode
                    if (modeInfo.group != null) {
                        helper = Intl.format("Effective mode is <b>%1\$s</b> set at <b>%2\$s</b>", modeInfo.mode.label, modeInfo.group)
                    }
                }
            }
            modeField.helperText = helper
            statusControls.isEnabled = mode != Job.Mode.DISABLED
        }
    }

    // An internal type is never offered as a choice: a job of such a type gets a one-item list
    // holding only its own type. A public type lists every public type with that one selected, and
    // null selects the first public type.
    private fun setJobTypes(type: Job.Type? = null) {
        val types = mutableListOf<Job.Type>()
        if (type != null && type.isInternal) {
            types.add(type)
        } else {
            for (jobType in Job.Type.values()) {
                if (!jobType.isInternal) types.add(jobType)
            }
        }
        typeField.setItems(types)
        typeField.value = type ?: types.first()
    }

    // The label is the validator's message only when confirm is indeterminate and the name field
    // parses; in every other case it is set to an empty string.
    internal fun updateJobConfirmLabel() {
        var message = ""
        if (confirmField.value == null) {
            val name = this.name
            if (name != null) {
                message = confirmValidator?.getJobConfirmMessage(name) ?: ""
            }
        }
        confirmField.setLabelAsHtml(message)
    }

    // A null status shows UNKNOWN. Otherwise the status is added to the history. An inactive
    // status with a next execution of 0 or more shows "state for time", with the full time in the
    // chosen zone as tooltip. Any other status shows only the state label, with a "Started"
    // tooltip while active; for example, an inactive status with a next execution of -1 shows only
    // its label.
    private fun updateJobStatus(status: Status? = null) {
        UI.getCurrent().access {
            if (status == null) {
                stateField.setValue(Status.State.UNKNOWN.label)
            } else {
                historyField.addStatus(status)
                val nextExecution = status.nextExecution
                if (!status.isInactive || nextExecution < 0) {
                    stateField.setValue(status.state.label)
                    if (status.isActive) {
                        Tooltip[stateField] = Intl.format("Started %1\$s", Intl.formatTime(status.startTimestamp))
                    } else {
                        Tooltip.clear(stateField)
                    }
                } else {
                    stateField.setValue(Intl.format("%1\$s for %2\$s", status.state.label, Intl.formatTime(nextExecution)))
                    Tooltip[stateField] = Intl.format(nextExecution, timeZoneField.value, true)
                }
            }
        }
    }

    /**
     * Only the methods that send a body have content.
     */
    internal fun updateContentField() {
        // All three conditions must hold: Details tab, URL type and a body method; otherwise the
        // item is hidden.
        getFormItem(contentField)?.isVisible = views.selectedTab == detailsView && typeField.value == Job.Type.URL
                && methodField.value in listOf(URLJob.Method.POST, URLJob.Method.PUT, URLJob.Method.PATCH)
    }

    /**
     * A new job takes the default properties of the group it is named into.
     */
    internal fun updateProperties(name: Name) {
        val bean = value
        val data = data
        // Applies only to a job not yet saved (!isUpdate); a fresh JobBean with the new name,
        // current mode and type yields the defaults, and saved jobs keep their properties.
        if (bean != null && data != null && !isUpdate) {
            propertiesField.value = JobBean(name, bean.mode, bean.type).getProperties(data = data)
        }
    }

    // The name defaults to the parsed name field. The Status tab shows its own items; Details also
    // uses the type and refreshes Content. The footer appears only on Status with execute rights,
    // and the effective mode is refreshed last.
    internal fun updateView(name: Name? = this.name) {
        val tab = views.selectedTab
        val status = tab == statusView
        UI.getCurrent().access {
            if (status) {
                show(tab)
            } else {
                val type = typeField.value
                propertiesField.setJobType(type)
                show(tab, type)
                updateContentField()
            }
            // The first flag is true on Details, and the second is true unless the mode is
            // ENABLED.
            showControls(!status, modeField.value != Job.Mode.ENABLED)
            updateControls()
            if (name != null) {
                val data = data
                val visible = status && data != null && data.canExecute(name)
                statusControls.setVisible(visible)
                statusControls.update(name)
            } else {
                statusControls.setVisible(false)
            }
            updateEffectiveJobMode(name)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The Status tab is enabled exactly when the panel is not, so it cannot be picked while
        // the form is enabled.
        statusView.isEnabled = !enabled
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        this.name?.also { name ->
            // when the panel is shown, re-select the current job
            if (visible && data?.isJob(name) == true) {
                data?.apply {
                    select(name)
                }
            }
        }
    }

    fun setValue(name: Name) {
        // Names that are not jobs in data are ignored.
        if (data?.isJob(name) == true) nameSelected(NameData.Selected(name, NameData.Type.JOB))
    }

    // Validators are off while the base class fills the fields, so loading a job raises no errors.
    // nameValidator.self gets the stored job's name, or null for a job not in data.jobs. The rest
    // runs in UI.access: the type list, permissions, history and view are refreshed, or cleared
    // when there is no data.
    override fun setValue(value: JobBean, update: Boolean, editable: Boolean) {
        binder.isValidatorsDisabled = true
        super.setValue(value, update, editable)

        val name = value.name
        val data = data
        val job = if (name != null) data?.jobs?.get(name) else null
        nameValidator.self = job?.name

        binder.isValidatorsDisabled = false

        UI.getCurrent().access {
            // The stored job's type wins over the bean's when the job exists.
            setJobTypes(job?.type ?: value.type)
            if (data != null) {
                val acl = data.getACL(name)
                // ANY shows as every permission it holds.
                accessField.value = ACL.Permission.values().filter { it != ACL.Permission.ANY && acl.hasPermission(it) }.toSet()
                historyField.jobName = name
                updateView(name)
            } else {
                accessField.clear()
                stateField.clear()
                updateView()
            }
            updateJobConfirmLabel()
            updateControls()
        }
    }

    // The mode becomes editable only while not active, for a bean with a job and name, with write
    // permission and job.canEnable(); leaving the active state also redraws the view.
    override fun stateChanged(active: Boolean) {
        val job = this.value?.job
        val name = job?.name
        val canModify = !active && name != null && job != null && data?.canWrite(name) == true && job.canEnable()
        modeField.isEnabled = canModify
        if (!active) updateView()
    }

    // A changed key counts as a rename even for a saved job, so renameJob takes precedence over
    // updateJob.
    override fun valueChanged(value: JobBean): Boolean {
        return when {
            keyChanged() -> renameJob(value)
            isUpdate -> updateJob(value)
            else -> createJob(value)
        }
    }

    // Returns false when there is no data. On success the bean is reloaded as a saved, editable
    // job and its name is selected in data.
    private fun createJob(bean: JobBean): Boolean {
        val reply = data?.executeCommand(JobCommand(bean.job, JobCommand.Action.CREATE))
        val wasSuccess = data != null && reply?.result?.wasSuccess() == true
        if (wasSuccess) {
            setValue(bean, true, true)
            bean.name?.also {
                data?.select(it)
            }
        }
        return wasSuccess
    }

    private fun updateJob(bean: JobBean): Boolean {
        val reply = data?.executeCommand(JobCommand(bean.job, JobCommand.Action.UPDATE))
        return reply?.result?.wasSuccess() == true
    }

    // The job is created under the new name before the old key is deleted, and the delete runs
    // only if the create succeeded. For example, a rename from a.b to a.c sends CREATE a.c, then
    // DELETE a.b. The result is the delete's result, but selection moves to the new name once the
    // create succeeds.
    private fun renameJob(bean: JobBean): Boolean {
        var wasSuccess = false
        bean.name?.also { name ->
            data?.also { data ->
                wasSuccess = data.executeCommand(JobCommand(bean.job, JobCommand.Action.CREATE)).result.wasSuccess()
                if (wasSuccess) {
                    wasSuccess = data.executeCommand(JobCommand(Name.parse(keyValue as String), JobCommand.Action.DELETE)).result.wasSuccess()
                    data.select(name)
                }
            }
        }
        return wasSuccess
    }

    // Ignored while the panel is active, for names other than jobs, without read permission or
    // when the job is missing from data.jobs. Otherwise the bean is loaded, editable only with
    // write permission, and validated.
    override fun nameSelected(selected: NameData.Selected) {
        val name = selected.name
        val type = selected.type
        if (name != null && type == NameData.Type.JOB && !this.isActive) {
            data?.also {
                if (it.canRead(name)) {
                    val job = it.jobs[name]
                    if (job != null) {
                        // When the selected job isDuplicate of the one shown, with the same
                        // inherited properties, the fields are not reloaded. Only the view is refreshed.
                        val bean = JobBean(job, it)
                        if (!job.isDuplicate(this@JobPanel.value?.job) || bean.properties != this@JobPanel.value?.properties) {
                            setValue(bean, true, it.canWrite(name))
                            this@JobPanel.validate()
                        } else {
                            this@JobPanel.updateView()
                        }
                    }
                }
            }
        }
    }

    // Starts a new job named name in DISABLED mode with lastType and group default properties.
    // Loading it with update=false and clearing keyValue leaves no old name to rename. The Details
    // tab and the name field then take focus.
    override fun createName(name: Name) {
        // Initialize for new job creation
        val bean = JobBean(name, Job.Mode.DISABLED, lastType)
        data?.also {
            bean.setProperties(data = it)
        }
        setValue(bean, false, true)
        keyValue = null
        UI.getCurrent().access {
            views.selectedTab = detailsView
            nameField.focus()
        }
    }

    // Parsed from the field text on each access, so it reflects unsaved edits.
    override val name: Name? get() {
        return Name.parse(nameField.value, null)
    }

    // Only refresh events are handled. Reloading through nameSelected can change the tab, so the
    // tab selected before the reload is put back; for example, a refresh of group a while job a.b
    // is shown reloads a.b and keeps Details open.
    override fun onDataChange(event: DataChangeEvent<Name>?) {
        if (event is DataChangeEvent.DataRefreshEvent<*>) {
            val name: Name? = (event.item as Name?)
            // Only refresh events for the job currently shown, or a group above it, are acted on.
            if (name != null && (name.toString() == nameField.value || name.contains(this.name))) {
                val tab = views.selectedTab
                nameSelected(NameData.Selected(this.name, NameData.Type.JOB))
                if (views.selectedTab != tab) UI.getCurrent()?.access { views.selectedTab = tab }
            }
        }
    }

    // Footer with Start and Kill buttons; both act on the outer panel's current name and data.
    inner class StatusControls : HorizontalLayout() {
        private val startButton: Button
        private val killButton: Button

        init {
            setWidthFull()
            justifyContentMode = FlexComponent.JustifyContentMode.END

            startButton = Button()
            updateStartButton(false)
            // Holding Alt while clicking sends START with the force flag set.
            startButton.addClickListener { event ->
                name?.also { data?.executeCommand(JobControl(it, Job.Action.START, event.isAltKey)) }
            }
            add(startButton)

            killButton = Button()
            killButton.icon = Icon.STOP.asComponent()
            Tooltip[killButton] = Intl.format("Kill job")
            killButton.setVisible(false)
            killButton.addClickListener {
                name?.also { data?.executeCommand(JobControl(it, Job.Action.KILL)) }
            }
            add(killButton)

            // switch the start button to force start while the modifier key is held
            (UI.getCurrent().session.getAttribute(Modifiers::class.java))?.addListener(object : Modifiers.Listener {
                override fun altKeyChanged(pressed: Boolean) {
                    updateStartButton(pressed)
                }
            })
                ?: println("could not get modifiers object for session")
        }

        /**
         * Only the icon and tooltip change here; the force flag itself comes from the click event.
         */
        fun updateStartButton(force: Boolean) {
            if (!force) {
                startButton.icon = Icon.START.asComponent()
                Tooltip[startButton] = Intl.format("Start job")
            } else {
                startButton.icon = Icon.FORWARD.asComponent()
                Tooltip[startButton] = Intl.format("Force start job")
            }
        }

        /**
         * Reads the job's last status from data.jobStatuses; with no status, Start shows only for
         * a known job and Kill stays hidden.
         */
        fun update(name: Name? = null) {
            val status = data?.jobStatuses?.get(name)
            if (status != null) {
                when (status.state) {
                    // Each state maps to one button layout. No status (a job not run yet) clears
                    // the state field and shows Start alone.
                    Status.State.BYPASS,
                    Status.State.SCHEDULED,
                    Status.State.STOPPED,
                    Status.State.WAITING -> {
                        startButton.setVisible(true)
                        killButton.setVisible(false)
                    }
                    Status.State.STARTING,
                    Status.State.RUNNING -> {
                        startButton.setVisible(false)
                        killButton.setVisible(true)
                        killButton.isEnabled = true
                    }
                    Status.State.STOPPING,
                    Status.State.KILLING -> {
                        startButton.setVisible(false)
                        killButton.setVisible(true)
                        killButton.isEnabled = false
                    }
                    null,
                    Status.State.DISABLED,
                    Status.State.UNKNOWN -> {
                        // Enabling a job leaves its state DISABLED until it runs: Start follows the job's mode.
                        startButton.setVisible(status.state == Status.State.DISABLED && data?.jobs?.get(name)?.mode != Job.Mode.DISABLED)
                        killButton.setVisible(false)
                    }
                }
                // Runs after the buttons are set, so the state field and history show the same
                // status as the buttons.
                updateJobStatus(status)
            } else {
                startButton.setVisible(data?.isJob(name) == true)
                killButton.setVisible(false)
                stateField.clear()
            }
        }
    }
}
