/*
 * Form panel for editing a property group. It holds a read-only group name, a single Details tab,
 * group-level job mode and confirm fields, and the property list, all bound through a
 * PropertiesBean binder. Assigning data hands it to the converter and validator, and for non-null
 * data registers the panel for NameData selection and update events. Selecting a readable PROPERTY
 * name loads its bean, or starts a new editable one when it has no properties. Saving sends a
 * single REPLACE PropertyCommand and reports whether it succeeded.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.job.JobConfirmValidator
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.web.component.GroupConfirmField
import com.melrelix.web.component.GroupModeField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.component.TextField
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.NameData
import com.melrelix.web.data.PropertiesBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.melrelix.web.validator.NameValidator
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.data.binder.Binder

class PropertiesPanel : FormPanel<PropertiesBean>, NameData.SelectListener, NameData.UpdateListener, HasName {
    /**
     * Stays null until non-null data is assigned; until then setValue shows an empty effective
     * confirm text.
     */
    private var jobConfirmValidator: JobConfirmValidator? = null
    private val nameConverter: NameConverter
    private val nameValidator: NameValidator
    private val groupField: TextField
    private val detailsView: Tab
    private val views: Tabs
    private val jobModeField: GroupModeField
    private val jobConfirmField: GroupConfirmField
    private val propertiesField: PropertiesField
    constructor() : super(Intl.format("Properties"), Icon.PROPERTIES, Intl.format("Select or create a property using the Jobs/Calendar panel."), Binder(PropertiesBean::class.java)) {
        setId("properties-panel")
        // The converter and validator start without data and receive it in the data setter.
        nameConverter = NameConverter(null, true)
        nameValidator = NameValidator(null, NameData.Type.PROPERTY)
        groupField = TextField()
        groupField.setWidthFull()
        var item = addFormItem(groupField, Intl.format("Group"))
        item.addClassName("bc-flex-start")
        // The group is required, converted from text to a Name, then validated as a PROPERTY name
        // before it is bound to the bean's group.
        item.binding = binder.forField(groupField)
                .asRequired()
                .withConverter(nameConverter)
                .withValidator(nameValidator)
                .bind("group")
        // Lets the group field be dragged as a PROPERTY source.
        DragDrop.createSource(groupField, DragDrop.Type.PROPERTY)
        detailsView = Tab(Intl.format("Details"))
        views = Tabs(detailsView)
        addFormItem(views, "")
        jobModeField = GroupModeField()
        item = addFormItem(jobModeField, Intl.format("Job mode"))
        item.binding = binder.forField(jobModeField).bind("jobMode")
        jobConfirmField = GroupConfirmField()
        item = addFormItem(jobConfirmField, Intl.format("Job confirm"))
        item.binding = binder.forField(jobConfirmField).bind("jobConfirm")
        propertiesField = PropertiesField()
        item = addFormItem(propertiesField, Intl.format("Properties"))
        // propertiesField acts as its own validator.
        item.binding = binder.forField(propertiesField).withValidator(propertiesField).bind("properties")
    }

    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            // The converter and validator follow every assignment, including null. Listeners and
            // the confirm validator are attached only for non-null data.
            nameConverter.data = value
            nameValidator.data = value
            if (value != null) {
                value.addSelectListener(this)
                value.addUpdateListener(this)
                // The confirm validator is obtained from the data connection's Hazelcast instance.
                jobConfirmValidator = JobConfirmValidator.getInstance(value.connection.hazelcast)
            }
        }

    fun setValue(group: Name) {
        // Routes through nameSelected, so the same type, active, read and empty checks apply.
        nameSelected(NameData.Selected(group, NameData.Type.PROPERTY))
    }

    public override fun setValue(value: PropertiesBean, update: Boolean, editable: Boolean) {
        super.setValue(value, update, editable)
        val group = value.group
        // Looks up the message for group.group, falling back to Name.ROOT when that is null; with
        // no validator the text is empty.
        jobConfirmField.effectiveText = jobConfirmValidator?.getJobConfirmMessage(group.group ?: Name.ROOT) ?: ""
        nameValidator.self = group
    }

    override fun valueChanged(value: PropertiesBean): Boolean {
        // Returns false when there is no data. Otherwise the bean's group and value go out as one
        // REPLACE command, and the result's success is returned.
        var wasSuccess = false
        val data = data
        if (data != null) {
            val result = data.executeCommand(PropertyCommand(value.group, value.value, PropertyCommand.Action.REPLACE)).result
            wasSuccess = result.wasSuccess()
        }
        return wasSuccess
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // the group name is never edited in place
        groupField.isReadOnly = true
    }

    override fun nameSelected(selected: NameData.Selected) {
        val name = selected.name
        val type = selected.type
        // Does nothing for null names, non-PROPERTY selections, or while isActive is true.
        // Unreadable names are also skipped without notice.
        if (name != null && type === NameData.Type.PROPERTY && !isActive) {
            val data = data
            if (data != null) {
                if (data.canRead(name)) {
                    val collection = data.properties[name]
                    // A group with properties loads with update true and editability from
                    // canWrite. An empty collection instead starts a new group through createName.
                    if (!collection.isEmpty()) setValue(PropertiesBean(name, data), true, data.canWrite(name)) else createName(name)
                }
            }
        }
    }

    override fun nameUpdated(name: Name, type: NameData.UpdateType) {
        // Only UPDATE events for the shown group reload it. The selected tab is saved first and
        // restored through access(this) if the reload changed it.
        if (type === NameData.UpdateType.UPDATE && name == this.name) {
            val selectedTab = views.selectedTab
            nameSelected(NameData.Selected(name, NameData.Type.PROPERTY))
            if (views.selectedTab != selectedTab) {
                access(this) { views.selectedTab = selectedTab }
            }
        }
    }

    override fun createName(name: Name) {
        val data = data
        if (data != null) {
            // Builds a fresh bean for the name with update false and editable true.
            setValue(PropertiesBean(name, data), false, true)
        }
    }

    override val name: Name?
        get() = Name.parse(groupField.value, null)
}
