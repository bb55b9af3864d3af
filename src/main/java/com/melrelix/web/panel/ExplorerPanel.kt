/*
 * Places a NameTree as the content layer above the base panel's empty layer and puts a menu bar of
 * add, duplicate and delete actions in the footer. Assigning data hands it to the tree, registers
 * the panel as select and update listener, and expands the user's home group or the root.
 * Selection changes and non-status updates of the selected name call updateActionButtons, which
 * recomputes enabled states and tooltips from the data's permissions and the selected name's type.
 * Click handlers read the current selection and pass the real work to the tree.
 */
package com.melrelix.web.panel

import com.melrelix.core.Configs
import com.melrelix.core.Name
import com.melrelix.web.component.Icon
import com.melrelix.web.component.NameTree
import com.melrelix.web.data.NameData
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Text
import com.vaadin.flow.component.contextmenu.HasMenuItems
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.menubar.MenuBarVariant

/**
 * Panel for navigating groups with the name tree component,
 * with actions for creating, duplicating and deleting names.
 */
class ExplorerPanel()
    : AbstractPanel(Intl.format("Jobs/Calendars"), Icon.HOME, Intl.format("Nothing to see here")),
        NameData.SelectListener,
        NameData.UpdateListener,
        HasName {

    // In addition to the name tree itself,
    // the explorer panel manages action menus for
    // creating, duplicating and deleting names
    private val nameTree = NameTree().apply {
        setId("explorer-panel-name-tree")
        addClassName("bc-scroll-vertical")
        addClassName("bc-explorer")
    }

    private val actionsMenu = MenuBar().apply {
        setId("explorer-panel-actions")
        addThemeVariants(MenuBarVariant.LUMO_ICON)
    }

    /**
     * Each item is a val assigned exactly once in init, so every builder call there must run
     * before init finishes.
     */
    private val addButton : MenuItem
    private val addMenu : SubMenu
    private val addJobButton : MenuItem
    private val addCalendarButton : MenuItem
    private val addPropertiesButton : MenuItem
    private val duplicateButton : MenuItem
    private val deleteButton : MenuItem

    init {
        setId("explorer-panel")
        // The tree takes index 1 (CONTENT_LAYER) and is shown in place of the empty layer.
        addLayer(nameTree)

        // This is added while the tree is shown, so the footer shows too.
        addFooterItem(actionsMenu)
        // Add starts disabled and only updateActionButtons enables it; with a blank label the item
        // shows just the icon, and its description becomes both tooltip and aria-label.
        addButton = createMenuItem(actionsMenu, Icon.ITEM_CREATE, "", Intl.format("Add"))
            .also {
                it.isEnabled = false
            }

        // The submenu entries have text labels, so createMenuItem gives them an aria-label but no
        // tooltip.
        addMenu = addButton.subMenu
        addJobButton = createMenuItem(addMenu, Icon.JOB, Intl.format("Job"), Intl.format("Add job"))
            .also {
                it.addClickListener { _ ->
                    createName(NameData.Type.JOB)
                }
            }
        addCalendarButton = createMenuItem(addMenu, Icon.CALENDAR, Intl.format("Calendar"), Intl.format("Add calendar"))
            .also {
                it.addClickListener { _ ->
                    createName(NameData.Type.CALENDAR)
                }
            }
        // Unlike the job and calendar entries, this entry's enabled state is switched by
        // updateActionButtons.
        addPropertiesButton = createMenuItem(addMenu, Icon.PROPERTIES, Intl.format("Properties"), Intl.format("Add properties"))
            .also {
                it.addClickListener { _ ->
                    createName(NameData.Type.PROPERTY)
                }
            }
        duplicateButton = createMenuItem(actionsMenu, Icon.ITEM_COPY, "", Intl.format("Duplicate"))
            .also {
                it.isEnabled = false
                // The selection is read at click time, so nothing happens when data is null, the
                // selection is not complete or it has no name.
                it.addClickListener { _ ->
                    data?.selected
                        ?.also { selected ->
                            if (selected.isComplete())
                                selected.name ?.also { name ->
                                    nameTree.duplicateName(name)
                                }
                        }
                }
            }
        deleteButton = createMenuItem(actionsMenu, Icon.TRASH, "", Intl.format("Delete"))
            .also {
                it.isEnabled = false
                // Same guard as duplicate; whether deletion is allowed was decided earlier by
                // updateActionButtons.
                it.addClickListener { _ ->
                    data?.selected
                        ?.also { selected ->
                            if (selected.isComplete())
                                selected.name ?.also { name ->
                                    nameTree.deleteName(name)
                                }
                        }
                }
            }
    }

    private fun expand(group: Name) {
        nameTree.expand(group)
    }

    fun setDesktopView(view: DesktopView) {
        nameTree.desktopView = view
    }

    fun setCalendarPanel(panel: CalendarPanel) {
        nameTree.calendarPanel = panel
    }

    fun setJobPanel(panel: JobPanel) {
        nameTree.jobPanel = panel
    }

    fun setPropertiesPanel(panel: PropertiesPanel) {
        nameTree.propertiesPanel = panel
    }

    override var data: NameData?
        get() = super.data
        set(value) {
            // The previous data is kept so the identity check below can tell a new object from a
            // repeated assignment.
            val old = super.data
            super.data = value
            nameTree.data = value
            value?.also {
                // Set again, the same data keeps its one registration of each listener.
                if (it !== old) {
                    it.addSelectListener(this)
                    it.addUpdateListener(this)
                }
                // Because also returns the non-null home, the elvis branch runs only when there is
                // no user or no home, and then the root is expanded instead.
                it.connection.user?.home
                    ?.also { home ->
                        expand(home)
                        // The config value must be a non-null Boolean, or the cast throws during
                        // assignment.
                        if (Configs.get("melrelix.desktop.home.select") as Boolean)
                            it.select(home)
                    }
                    ?: expand(Name.ROOT)
            }
            // Clearing the data collapses the whole tree from the root.
            if (value == null)
                nameTree.collapse(Name.ROOT)
        }

    private fun createName(type: NameData.Type) {
        data?.also {
            // The target group is the selected group itself or the selected name's group. With no
            // selection or no parent, it is the root. The tree opens the type's editor on it.
            val parent = it.selected.name ?: Name.ROOT
            // For example, a selected job in group G gives G, a selected group G gives G itself,
            // and a name without a group gives the root.
            val group = if (it.isGroup(parent)) parent else parent.group ?: Name.ROOT
            nameTree.createName(group, type)
        }
    }
    /**
     * Reads the selection and its type outside access and changes the components only inside it;
     * when the selection carries no type, the type is looked up from the data by name.
     */
    private fun updateActionButtons() {
        val data = data
        val selected = data?.selected
        val name = selected?.name
        val type = selected?.type ?: name?.let { data?.getType(it) }

        access(this) {
            // A name and a type are both needed; otherwise all three footer buttons are disabled.
            if (name != null && type != null) this@ExplorerPanel.data
                ?.also {
                    val isGroup = it.isGroup(name)
                    // Write permission is checked on the group that would receive a new name: the
                    // selected group itself, or the selected name's group, or the root.
                    val group = if (isGroup) name else name.group ?: Name.ROOT
                    val canWrite = it.canWrite(group)
                    // Create buttons
                    addButton.isEnabled = canWrite
                    // Properties can be added only to a group, and not while the selection's type
                    // is PROPERTY; the tooltip lists only the types that are allowed.
                    if (isGroup && type != NameData.Type.PROPERTY) {
                        Tooltip.set(addButton, Intl.format("Add calendar/job/properties to %1\$s", group))
                        addPropertiesButton.isEnabled = true
                    }
                    else {
                        Tooltip.set(addButton, Intl.format("Add calendar/job to %1\$s", group))
                        addPropertiesButton.isEnabled = false
                    }
                    // Duplicate button
                    duplicateButton.isEnabled = canWrite && (type == NameData.Type.CALENDAR || type == NameData.Type.JOB)
                    Tooltip.set(duplicateButton, Intl.format("Duplicate %1\$s %2\$s", type.name.lowercase(), name))
                    // Delete button
                    val canDelete = when {
                        it.canDelete(name) -> when (type) {
                            NameData.Type.JOB -> it.jobs[name]?.isDisabled ?: false
                            NameData.Type.CALENDAR -> it.calendarJobs[name]?.size == 0
                            else -> type == NameData.Type.PROPERTY
                        }
                        else -> false
                    }
                    deleteButton.isEnabled = canDelete
                    // The tooltip is replaced only when deletion is allowed, so a disabled button
                    // keeps its previous text.
                    if (canDelete) {
                        if (type != NameData.Type.PROPERTY)
                            Tooltip.set(deleteButton, Intl.format("Delete %1\$s %2\$s", type.name.lowercase(), name))
                        else
                            Tooltip.set(deleteButton, Intl.format("Delete %1\$s properties", name))
                    }
                }
            else {
                addButton.isEnabled = false
                duplicateButton.isEnabled = false
                deleteButton.isEnabled = false
            }
        }
    }
    
    /**
     * The icon is always shown and the text only when the label is not blank; the tooltip goes
     * only on icon-only items, while any non-blank description sets the aria-label.
     */
    private fun createMenuItem(menu: HasMenuItems, icon: Icon, label: String, description: String) : MenuItem {
        val itemLabel = Div()
            .also {
                it.add(icon.asComponent())
                if (label.isNotBlank())
                    it.add(Text(label))
            }
        // No listener is attached here; callers add click listeners to the returned item.
        val item = menu.addItem(itemLabel, null)
        if (description.isNotBlank()) {
            if (label.isBlank())
                Tooltip.set(item, description)
            item.element.setAttribute("aria-label", description)
        }
        return item
    }

    override fun nameSelected(selected: NameData.Selected) {
        // The argument is ignored because updateActionButtons reads the selection from data again.
        updateActionButtons()
    }

    override fun nameUpdated(name: Name, type: NameData.UpdateType) {
        // Ignore status updates; refresh only for the selected name
        if (type != NameData.UpdateType.STATUS && name == nameTree.selected)
            // The check uses the tree's selection, so updates to other names leave the buttons as
            // they are.
            updateActionButtons()
    }

    /**
     * Reports the tree's current selection, or null when nothing is selected.
     */
    override val name: Name?
        get() = nameTree.selected

}
