/*
 * Shows a sorted tree of names from a NameData source as a flat list of indented Node rows,
 * loading a group's children only when it is expanded. Setting data registers the tree for
 * selection and update events and seeds it with the root row. From then on, events add, refresh or
 * remove rows, and selecting a name expands every ancestor so the name gets a row. The nodes map
 * and the map of expanded groups are both guarded by the lock on nodes, and each row is inserted
 * at its sort position among the rows shown. The create, duplicate and delete actions send
 * commands through the data source, then move the selection.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.StringUtils
import com.melrelix.core.job.Job
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.messaging.proto.ProtoJob
import com.melrelix.web.data.NameData
import com.melrelix.web.panel.CalendarPanel
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.panel.PropertiesPanel
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.util.isEarlyAccess
import com.melrelix.web.util.page
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.AttachEvent
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.contextmenu.ContextMenu
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.theme.lumo.LumoIcon

/**
 * Listens to its NameData for selections and name changes and mirrors them as rows. The rows are
 * Node children of this Div, kept in the same order as the nodes map.
 */
class NameTree : Div(), NameData.SelectListener, NameData.UpdateListener {

    /**
     * Assigning a non-null source registers this tree with it and resets the rows. The first
     * assignment creates the root row, and later assignments collapse everything back to the root.
     */
    var data: NameData? = null
        set(value) {
            field = value
            if (value != null) {
                value.addSelectListener(this)
                value.addUpdateListener(this, false)
                init()
            }
        }

    init {
        access(this) {
            page(this)?.addJavaScript("js/NameTree.js")
        }
        addClassName("bc-name-tree")
    }

    /**
     * Every row currently shown, keyed by name. The map is sorted, so iterating it gives the
     * display order that indexOf relies on.
     */
    private val nodes = sortedMapOf<Name, Node>()
    /**
     * Holds an entry for each group whose children are loaded. A key being present is what marks
     * the group as expanded, so expand returns early for it and collapse drops it.
     */
    private val nodeChildren = mutableMapOf<Name, MutableSet<Name>>()
    /**
     * Name of the highlighted row, tracked here so the next selection can clear the old highlight.
     */
    var selected: Name? = null
    var desktopView: DesktopView? = null
    var calendarPanel: CalendarPanel? = null
    var jobPanel: JobPanel? = null
    var propertiesPanel: PropertiesPanel? = null

    private fun init() {
        if (nodes.isEmpty()) {
            add(Name.ROOT)
        } else {
            clear()
        }
    }

    private fun clear() {
        collapse(Name.ROOT)
    }

    /**
     * Removes all rows below parent and marks parent as collapsed. If the selected row was among
     * those removed, the selection moves to parent.
     */
    fun collapse(parent: Name) {
        synchronized(nodes) {
            val node = nodes[parent] ?: return
            val children = mutableSetOf<Node>()
            if (!parent.isRoot) {
                // nodes are sorted, so the descendants of parent form one contiguous run
                var matched = false
                for ((childName, child) in nodes.entries) {
                    if (parent.contains(childName)) {
                        children.add(child)
                        matched = true
                    } else if (matched) {
                        break
                    }
                }
            } else {
                // For the root every row except the root itself goes, since every name lies below
                // it.
                children.addAll(nodes.values)
                children.remove(nodes[parent])
            }
            for (child in children) {
                nodes.remove(child.name)
                nodeChildren.remove(child.name)
            }
            // Dropping the parent's entry lets a later expand load its children again.
            nodeChildren.remove(parent)
            val sel = selected
            if (sel != null) {
                if (!nodes.containsKey(sel)) {
                    data?.select(node.name)
                }
            }
            // The lock is held while the UI change is queued, so the map and the rows are updated
            // in the same order.
            access(this) {
                node.isExpanded = false
                remove(*children.toTypedArray())
            }
        }
    }

    /**
     * Loads and shows the children of name, first expanding each ancestor in turn so that every
     * parent row exists. Calling it again for a group that is already expanded does nothing.
     */
    fun expand(name: Name) {
        synchronized(nodes) {
            if (nodeChildren.containsKey(name)) {
                return
            }
            if (!name.isRoot) {
                val group = name.group ?: Name.ROOT
                expand(group)
            }
            val children = mutableSetOf<Name>()
            // Registered before the children are fetched, so a nested call for the same name
            // returns at once instead of loading twice.
            nodeChildren[name] = children
            data?.getChildren(name)?.forEach { childName ->
                val child = Node(childName)
                nodes[childName] = child
                children.add(childName)
            }
            // Children are placed among the nodes shown when the UI adds them, as they sort
            // directly after the parent.
            access(this) {
                // Inserting in ascending order lets each indexOf count the siblings placed just
                // before it. For children b and a under a row at index 0, a goes in at 1 and b at
                // 2.
                for (child in children.sorted()) {
                    addComponentAtIndex(indexOf(child), nodes[child])
                }
                nodes[name]?.isExpanded = true
            }
        }
    }

    /**
     * Returns the row for name, creating it and expanding its ancestors if needed. The Java
     * monitor is re-entrant, so the nested expand can take the same lock.
     */
    private fun add(name: Name) : Node {
        synchronized(nodes) {
            nodes[name]?.let { return it }
            val parent = name.group
            if (parent != null) {
                expand(parent)
                // Expanding the parent may already have loaded this name from the data source, in
                // which case that row is used.
                nodes[name]?.let { return it }
                // The name is not among the loaded children yet, so it is recorded under its
                // parent. A later collapse of the parent then removes it.
                nodeChildren[parent]?.add(name)
            }
            val node = Node(name)
            nodes[name] = node
            // Inserted once this round trip's removals are made (a rename deletes the old name after
            // adding the new one): the browser places an insert followed by the removal of an earlier
            // node one place too far.
            access(this) {
                UI.getCurrent().beforeClientResponse(this) {
                    // The row is placed only if it is still the current row for this name, so a
                    // row deleted or replaced before the response is never inserted.
                    if (nodes[name] === node) addComponentAtIndex(indexOf(name), node)
                }
            }
            return node
        }
    }

    /** The position of a name among the nodes shown, worked out when the UI applies a change. */
    private fun indexOf(name: Name) = children.filter { it is Node && it.name < name }.count().toInt()

    /**
     * Handles a deleted name. A row that is not shown is ignored.
     */
    private fun delete(name: Name) {
        synchronized(nodes) {
            val node = nodes[name] ?: return
            // Deleting the name of a group that still exists keeps its node and only refreshes
            // it. Other nodes are removed.
            if (node.isGroup && data?.exists(name) == true) {
                node.refresh()
            } else {
                nodes.remove(name)
                nodeChildren.remove(name)
                // Also unlinks the name from its parent's set of loaded children.
                name.group?.let {
                    nodeChildren[it]?.remove(name)
                }
                access(this) {
                    remove(node)
                }
            }
        }
    }

    /**
     * Moves the highlight to the newly selected name, creating the row and its ancestors if
     * needed, and scrolls the row into view. A null name just clears the highlight.
     */
    override fun nameSelected(selected: NameData.Selected) {
        val lastNode = this.selected?.let { nodes[it] }
        var name = selected.name
        if (name == null) {
            this.selected = null
            access(this) {
                lastNode?.isSelected = false
            }
            return
        } else if (name.isWildcard) {
            name = name.group ?: Name.ROOT
        }
        // Re-selecting the highlighted name changes nothing, and the view is not scrolled.
        if (name == this.selected) {
            return
        }
        val node = add(name)
        this.selected = name
        access(this) {
            lastNode?.isSelected = false
            node.isSelected = true
            // Calls the browser function bc_scrollIntoView with the tree element and the row
            // element.
            node.element.executeJs("bc_scrollIntoView(\$0, \$1);", this.element, node.element)
        }
    }

    /**
     * Applies data changes to the rows shown. A name is added only if its parent group is
     * expanded, and status changes just refresh the existing row.
     */
    override fun nameUpdated(name: Name, type: NameData.UpdateType) {
        when (type) {
            NameData.UpdateType.ADD -> {
                when (data?.getType(name)) {
                    // ACL and property entries get no row of their own; the row for that name is
                    // refreshed to update its markers.
                    NameData.Type.ACL, NameData.Type.PROPERTY -> {
                        nodes[name]?.refresh()
                    }
                    else -> {
                        val group = name.group ?: Name.ROOT
                        if (nodeChildren.containsKey(group)) {
                            add(name)
                        }
                    }
                }
                val group = name.group ?: Name.ROOT
                if (nodeChildren.containsKey(group)) {
                    add(name)
                }
            }
            NameData.UpdateType.DELETE -> {
                if (nodes.containsKey(name)) {
                    delete(name)
                }
            }
            NameData.UpdateType.STATUS -> {
                nodes[name]?.refresh()
            }
            else -> {
            }
        }
    }

    /**
     * Opens the panel for the given type, if one is set, to create a name. Other types are
     * ignored.
     */
    fun createName(name: Name, type: NameData.Type) {
        when (type) {
            NameData.Type.PROPERTY -> propertiesPanel?.let {
                createName(name, it)
            }
            NameData.Type.CALENDAR -> calendarPanel?.let {
                createName(name, it)
            }
            NameData.Type.JOB -> jobPanel?.let {
                createName(name, it)
            }
            else -> {}
        }
    }

    /**
     * Starts creation in the currently selected group and brings the panel to the front. It does
     * nothing when nothing is selected.
     */
    private fun <T> createName(name: Name, panel: T) where T: Component, T: HasName {
        access(this) {
            val selectedName = data?.selected?.name
            if (selectedName != null) {
                // The target is the selection itself if it is a group, else its group, else the
                // root. A selected leaf a/b gives the group a.
                val name = if (data?.isGroup(selectedName) == true) selectedName else selectedName.group ?: Name.ROOT
                panel.createName(name)
                desktopView?.selectPanel(panel)
            }
        }
    }

    /**
     * Copies a calendar or job under the first free name and selects the copy once the create
     * command succeeds.
     */
    fun duplicateName(name: Name) {
        val data = data ?: return
        var i = 1
        var newName = Name.parse(Intl.format("%1\$s_copy", name))
        // The names tried are name_copy, then name_copy_2, name_copy_3 and so on, since i is
        // incremented before use, starting from 1.
        while (!data.canCreate(newName)) {
            newName = Name.parse(Intl.format("%1\$s_copy_%2\$d", name, ++i))
        }
        val type = data.getType(name)
        // The copy is built by serialising the original to its proto, renaming it and parsing the
        // bytes back. Any other type yields no command.
        val command = when (type) {
            NameData.Type.CALENDAR -> {
                val cal = data.calendars[name]
                val proto = cal?.toProto()?.also {
                    it.name = newName.toProto()
                }
                proto?.let {
                    CalendarCommand(Calendar().fromProto(it.build().toByteArray()), CalendarCommand.Action.CREATE)
                }
            }
            NameData.Type.JOB -> {
                val job = data.jobs[name]
                val proto = job?.toProto()?.also {
                    it.name = newName.toProto()
                    // A copied job starts disabled.
                    it.mode = ProtoJob.Job.Mode.DISABLED
                }
                proto?.let {
                    JobCommand(Job.parseFromProto(it.build().toByteArray()), JobCommand.Action.CREATE)
                }
            }
            else -> null
        }
        command?.let {
            val response = data.executeCommand(it)
            if (response.result?.wasSuccess() == true) {
                data.select(NameData.Selected(newName, type))
            }
        }
    }

    /**
     * Asks for confirmation, then deletes a property, calendar or job, clears the matching panel
     * and selects a neighbouring name.
     */
    fun deleteName(name: Name) {
        val data = data ?: return
        val type = data.getType(name)
        val command = when (type) {
            NameData.Type.PROPERTY -> PropertyCommand(name, PropertyCommand.Action.DELETE)
            NameData.Type.CALENDAR -> CalendarCommand(name, CalendarCommand.Action.DELETE)
            NameData.Type.JOB -> JobCommand(name, JobCommand.Action.DELETE)
            else -> null
        }
        command?.let { deleteCommand ->
            val dialog = ConfirmDialog(message = Intl.format("Delete %1\$s %2\$s", type.label, name))
            dialog.addOpenedChangeListener {
                // Runs when the dialog closes, and acts only if the user confirmed.
                if (!it.isOpened && dialog.isConfirmed) {
                    // The sibling is looked up before deleting, while the name still exists in the
                    // data.
                    val sibling = data.getSibling(name)
                    val response = data.executeCommand(deleteCommand)
                    if (response.result?.wasSuccess() == true) {
                        when (type) {
                            NameData.Type.PROPERTY -> propertiesPanel?.clear()
                            NameData.Type.CALENDAR -> calendarPanel?.clear()
                            NameData.Type.JOB -> jobPanel?.clear()
                            else -> {}
                        }
                        data.select(sibling)
                    }
                }
            }
            dialog.open()
        }
    }

    /**
     * One row of the tree. Properties are initialised top to bottom, so prefix must precede spacer
     * and toggle, and the setters below are only called after construction, once the icons they
     * touch exist.
     */
    private inner class Node(val name : Name) : Div() {

        /**
         * Type and group status are read once when the row is built.
         */
        val type = data?.getType(name)
        val isGroup = data?.isGroup(name) ?: false
        /**
         * The property and ACL flags show or hide their icons only when they are assigned, which
         * refresh does only on a change.
         */
        var hasProperties = false
            set(value) {
                field = value
                access(this) {
                    propertyIcon.isVisible = value
                }
            }
        var hasACLs = false
            set(value) {
                field = value
                access(this) {
                    if (value) {
                        Tooltip.set(aclIcon, getACLTooltip())
                    }
                    aclIcon.isVisible = value
                }
            }
        /**
         * Swaps the right-angle and down-angle icons.
         */
        var isExpanded = false
            set(value) {
                field = value
                toggleCollapsed.isVisible = !value
                toggleExpanded.isVisible = value
            }
        var isSelected = false
            set(value) {
                field = value
                setClassName("bc-selected", value)
            }

        /**
         * Context menus are attached only in early access: a group menu for groups and a leaf menu
         * for others.
         */
        init {
            this.addClassName("bc-tree-item")
            if (isEarlyAccess(this)) {
                if (data?.isGroup(name) == true) {
                    GroupMenu(name, this)
                } else {
                    LeafMenu(name, this)
                }
            }
        }

        /**
         * Clicking the prefix toggles a group open or closed, and selects a leaf.
         */
        val prefix: Span = Span().also {
            it.addClickListener {
                if (isGroup) {
                    if (!isExpanded) {
                        expand(name)
                    } else {
                        collapse(name)
                    }
                } else {
                    data?.select(name)
                }
            }
            add(it)
        }

        val spacer: Span = Span().also {
            // one indent class per level, in steps of at most 10
            var count = if (name.isRoot) 0 else StringUtils.count("/", name.toString())
            // A name with 23 slashes gets bc-indent-10, bc-indent-10 and bc-indent-3. The root
            // gets none.
            while (count > 0) {
                val n = if (count > 10) 10 else count
                count -= n
                it.addClassName("bc-indent-$n")
            }
            prefix.add(it)
        }

        val toggle: Span = Span()
        val toggleCollapsed: com.vaadin.flow.component.icon.Icon = LumoIcon.ANGLE_RIGHT.create()
        val toggleExpanded: com.vaadin.flow.component.icon.Icon = LumoIcon.ANGLE_DOWN.create()

        init {
            toggleExpanded.isVisible = false
            toggle.add(toggleCollapsed)
            toggleCollapsed.isVisible
            // Leaves keep an invisible toggle, so their labels line up with those of groups.
            if (!isGroup) {
                toggleCollapsed.style.set("opacity", "0")
            }
            toggle.add(toggleExpanded)
            prefix.add(toggle)
        }

        /**
         * Clicking the label always selects the name, whether it is a group or a leaf.
         */
        val item: Span = Span().also {
            it.addClickListener {
                data?.select(name)
            }
            this.add(it)
        }
        var itemIcon: Span? = null

        init {
            if (type == NameData.Type.CALENDAR) {
                itemIcon = Icon.CALENDAR.asComponent().also { icon ->
                    item.add(icon)
                }
            } else if (type == NameData.Type.JOB) {
                itemIcon = Icon.JOB.asComponent().also { icon ->
                    item.add(icon)
                }
            }
        }

        /**
         * The status class currently on the item icon, remembered so it can be removed at the next
         * refresh.
         */
        var itemState: String = ""
        val nameField: Span = Span(name.name).also { label ->
            item.add(label)
        }
        val propertyIcon: Span = Icon.PROPERTIES.asComponent().also { icon ->
            icon.isVisible = hasProperties
            item.add(icon)
        }
        val aclIcon: Span = Icon.ACLS.asComponent().also { icon ->
            icon.isVisible = hasACLs
            item.add(icon)
        }

        /**
         * Each attach registers the row as a drag source carrying its name, then syncs the icons
         * with the current data.
         */
        override fun onAttach(attachEvent: AttachEvent?) {
            DragDrop.createSource(this, Name::class.java).also {
                it.dragData = name
            }
            refresh()
        }

        /**
         * For jobs with a status it swaps the state class on the icon: bc-state-active with a
         * spinning icon while active, otherwise bc-state- followed by the lowercased result.
         */
        fun refresh() {
            data?.let { data ->
                if (data.isJob(name)) {
                    data.getStatus(name)?.let { status ->
                        itemIcon?.also { icon ->
                            access(this) {
                                icon.removeClassName(itemState)
                                itemState = if (status.isActive) {
                                    "bc-state-active"
                                } else {
                                    "bc-state-${
                                        status.result.toString().lowercase()
                                    }"
                                }
                                icon.addClassName(itemState)
                                icon.setClassName("fa-spin", status.isActive)
                            }
                        }
                    }
                }
                // Flipping the flag only on a mismatch runs its setter, and the UI change it
                // makes, only when the state changes.
                if (data.hasACL(name) != hasACLs) {
                    hasACLs = !hasACLs
                }
                if (data.hasProperty(name) != hasProperties) {
                    hasProperties = !hasProperties
                }
            }
        }

        /**
         * Builds HTML for the ACL icon, one line per user role giving its permission labels, with
         * roles held by the current user in bold.
         */
        private fun getACLTooltip(): String {
            val lines = mutableMapOf<String,String>()
            data?.connection?.user?.let { user ->
                this@NameTree.data?.acls?.get(name)?.forEach { acl ->
                    if (user.hasUserRole(acl.userRole)) {
                        lines[acl.userRole] = "<b>${acl.userRole}</b> - ${acl.permissionLabels.joinToString(" ")}"
                    } else {
                        lines[acl.userRole] = "${acl.userRole} - ${acl.permissionLabels.joinToString(" ")}"
                    }
                }
            }
            // Entries are keyed by role, so a repeated role keeps its last line. The lines are
            // sorted by role and joined with br tags.
            return lines.toSortedMap().values.joinToString("<br>")
        }
    }

    /**
     * Context menu for a group row.
     */
    private class GroupMenu(val group: Name, node: Node) {

        val menu = ContextMenu(node)
        val newJob: MenuItem

        init {
            newJob = menu.addItem(Intl.format("Job")) {
            }
        }
    }

    /**
     * Context menu for a leaf row, with duplicate and delete items.
     */
    private class LeafMenu(val name: Name, node: Node) {

        val menu = ContextMenu(node)

        init {
            menu.addOpenedChangeListener {
                println("$name menu opened")
            }
        }

        val duplicateLabel = Div()
        val duplicateItem: MenuItem

        init {
            duplicateItem = menu.addItem(duplicateLabel)
            duplicateLabel.add(Icon.ITEM_COPY.asComponent())
            duplicateLabel.add(Intl.format("Duplicate"))
            duplicateItem.addClickListener {
                println("Duplicate clicked")
            }
        }

        val deleteLabel = Div()
        val deleteItem: MenuItem

        init {
            deleteItem = menu.addItem(deleteLabel)
            deleteLabel.add(Icon.TRASH.asComponent())
            deleteLabel.add(Intl.format("Delete"))
            deleteItem.addClickListener {
                println("Delete clicked")
            }
        }
    }
}
