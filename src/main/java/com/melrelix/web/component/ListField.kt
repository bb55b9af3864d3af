package com.melrelix.web.component

import com.melrelix.web.util.Editable
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout

/**
 * Generic list field
 *
 * The GUI is a list of entries.
 * If the component is editable and not readonly, it contains an empty entry as the last entry to allow for users to enter a new value.
 */
abstract class ListField<T : Any, F : BaseField<T>>() : BaseField<List<T>>(), Editable {

    /**
     * Indicates that a field can hide itself, given its parent
     */
    fun interface CanHide {

        /**
         * Set the parent of this component
         *
         * @param parent the parent component
         */
        fun setParent(parent: Component)

    }

    /**
     * Indicates that a field has action buttons that should be displayed in edit mode
     */
    interface HasActions {

        /**
         * Whether the entry can be deleted by the user
         *
         * @return true if and only if the entry can be deleted
         */
        fun canDelete(): Boolean

        /**
         * Get the "action" buttons to display in edit mode
         *
         * @return a list of components
         */
        fun getActionButtons(): List<Component>

    }

    /**
     * Error messages
     *
     * @property message the message
     */
    protected enum class Error(val message: String) {

        /**
         * Each message is formatted once, when the enum class is first initialized, not each time
         * it is shown.
         */
        DUPLICATE(Intl.format("Duplicate")),
        INVALID(Intl.format("Invalid"));

        override fun toString(): String = message

    }

    /**
     * A list entry
     */
    inner class ListEntry(val field: F) : HorizontalLayout() {

        var deleteButton: Component? = null

        private val actionButtons: Div

        private var isReadOnly: Boolean

        init {

            // core

            setSpacing(false)
            themeList.add("spacing-s")
            setAlignItems(FlexComponent.Alignment.END)

            // field

            add(field)

            // canHide

            if (field is CanHide)
                field.setParent(this)

            // action buttons

            actionButtons = Div()
            actionButtons.addClassName("bc-action-icons")
            actionButtons.isVisible = !field.isReadOnly
            add(actionButtons)

            // custom action buttons

            if (field is HasActions)
                field.getActionButtons().forEach({ button -> actionButtons.add(button) })

            // deletion

            if (field !is HasActions || field.canDelete()) {
                deleteButton = Icon.MINUS_CIRCLE.asComponent()
                deleteButton?.run {
                    this.element.classList.add("bc-action-icon")
                    this.element.classList.add("bc-action-delete")
                    this.element.setAttribute("aria-label", Intl.format("Delete event"))
                    Tooltip.set(this, Intl.format("Delete event"))
                    // A click removes this entry from the owning list through delete(), run inside
                    // access.
                    this.element.addEventListener("click") { this@ListEntry.access { delete(this@ListEntry) } }
                    actionButtons.add(this)
                }
            }

            // isReadOnly

            isReadOnly = field.isReadOnly

        }

        /**
         * Get the value
         *
         * @return the model value
         */
        val value: T
            get() = this.field.value

        /**
         * Indicates whether the field is in readonly mode
         *
         * @return true if and only if the field is in readonly mode
         */
        fun isReadOnly(): Boolean {
            return isReadOnly
        }

        /**
         * Sets whether the field should be readonly
         *
         * @param newReadOnly true to set the field in readonly state, false to put it in edit mode
         */
        fun setReadOnly(newReadOnly: Boolean) {
            // Repeated calls with the same mode return early without touching the UI.
            if (newReadOnly == isReadOnly) return
            isReadOnly = newReadOnly
            access {
                // Action buttons appear only in edit mode and only while the field itself is
                // visible.
                actionButtons.isVisible = !newReadOnly && field.isVisible
                field.isReadOnly = newReadOnly
            }
        }

    }

    /**
     * Whether the field is editable
     */
    private var isEditable: Boolean = true

    /**
     * The list of entries
     */
    val entries: MutableList<ListEntry> = ArrayList()

    /**
     * The new entry being inserted
     */
    var newEntry: ListEntry? = null

    /**
     * The next ID index
     *
     * Note that his only gets reset upon long clear() calls, not when emptying the list field bit by bit. Therefore it, is not reliable on the long run
     */
    private var nextIdIndex = 1

    /**
     * The field container
     */
    private val content: Div

    /**
     * The error field
     */
    private val errorField: Div

    /**
     * The error message
     */
    var error: String? = ""
        set(newError) {
            field = newError
            // Null and empty both hide the error area; any other text is shown as given.
            if (newError.isNullOrEmpty()) {
                errorField.isVisible = false
            } else {
                errorField.text = newError
                errorField.isVisible = true
            }
        }

    /**
     * The place holder for readonly & empty lists
     */
    private val placeHolder: TextField

    /**
     * Initializes the component
     */
    init {

        // readonly

        setReadOnly(true)

        // content

        content = Div()
        content.setWidthFull()
        content.addClassName("bc-list")

        // error field

        errorField = Div()
        errorField.element.setAttribute("part", "error-message")
        errorField.setWidthFull()
        errorField.isVisible = false

        // placeholder

        placeHolder = TextField()
        placeHolder.isReadOnly = true
        placeHolder.isVisible = true
        placeHolder.setWidthFull()
        content.add(placeHolder)

    }

    /**
     * Adds the content and the error field to the component, once
     */
    private val instantiated: Boolean by lazy {
        setWidthFull()
        add(content)
        add(errorField)
        true
    }

    init {

        // Reading the property is what runs the block. The block always yields true, so this
        // exception is never thrown.
        if (!instantiated)
            throw Exception("Unexpected instantiation failure")

        // initial value

        value = emptyList()

    }

    /**
     * Indicates whether the component is editable
     *
     * @return true if the component is editable
     */
    override fun isEditable(): Boolean {
        return isEditable
    }

    /**
     * Sets whether the component is editable
     *
     * @param newEditable true to make the component editable, false to set it in read-only mode
     */
    override fun setEditable(newEditable: Boolean) {
        isEditable = newEditable
    }

    /**
     * Create a new field
     *
     * @param editable whether the newly created field should be editable
     * @return the newly created field
     */
    abstract fun newField(editable: Boolean): F

    /**
     * Check if the field is valid
     *
     * @param field the field
     * @return true if and only if the field is valid
     */
    abstract fun isValid(field: F): Boolean

    /**
     * The value that clear() sets: an empty list
     */
    override fun getEmptyValue(): List<T> = emptyList()

    /**
     * Checks if the list field is empty
     *
     * @return true if the field is empty, false otherwise
     */
    override fun isEmpty(): Boolean {
        return when (entries.size) {
            // isEmpty has a side effect: with no entries at all it resets nextIdIndex to 1, so IDs
            // restart once the list has been emptied.
            0 -> {
                // reset the index if it was a long clear()

                nextIdIndex = 1
                true
            }
            // A single entry that is the blank new entry still counts as empty. This means edit
            // mode with no saved values reports the list as empty.
            1 -> entries.contains(newEntry)
            else -> false
        }
    }

    /**
     * Adds a value to the end of the list
     *
     * @param value       the value to add
     * @param updateValue whether to update the general value
     */
    private fun add(value: T, updateValue: Boolean = true) {

        // create the field

        val field = newField(isEditable())

        // The value is set before the listener is attached, so this assignment does not trigger
        // fieldUpdated.
        field.value = value

        // class

        field.addClassName("bc-list-item")

        // id

        field.setId(nextIdIndex++)

        // readonly mode

        field.isReadOnly = isReadOnly

        // listener

        field.addValueChangeListener { fieldUpdated(field) }

        // entry

        val entry = ListEntry(field)

        // add

        entries.add(entry)
        // While a new entry exists, the added entry goes to index entries.size - 1 instead of
        // being appended after everything in content.
        if (newEntry == null)
            access { content.add(entry) }
        else
            access { content.addComponentAtIndex(entries.size - 1, entry) }

        // place holder

        placeHolder.isVisible = false

        // update value

        if (updateValue)
            updateValue()

    }

    /**
     * Add an entry for the next value
     */
    private fun addNewEntry() {

        // validate field

        val currentNewEntry = newEntry
        // A blank or invalid new entry is kept as it is and no further entry is created, so at
        // most one unsaved entry exists at a time.
        if (currentNewEntry != null) {
            val currentField = currentNewEntry.field
            if (currentField.isEmpty || !isValid(currentField))
                return
            // The current new entry is promoted: its unsaved style is dropped, its delete button
            // is shown and its value is pushed into the model.
            currentNewEntry.removeClassName("bc-unsaved")
            currentNewEntry.deleteButton?.isVisible = true
            access { updateValue() }
        }

        // create new field

        val field = newField(isEditable())

        // class

        field.addClassNames("bc-list-item")

        // id

        field.setId(nextIdIndex++)

        // readonly mode

        field.isReadOnly = isReadOnly

        // listener

        field.addValueChangeListener { fieldUpdated(field) }

        // entry

        val entry = ListEntry(field)

        // unsaved class

        entry.addClassName("bc-unsaved")

        // no delete button

        entry.deleteButton?.isVisible = false

        // set new entry

        entries.add(entry)
        newEntry = entry

        // add

        access { content.add(newEntry) }

    }

    /**
     * Remove the (potential) new entry
     */
    private fun removeNewEntry() {
        // remove current entry
        val entry = newEntry
        if (entry != null) {
            entries.remove(entry)
            newEntry = null
            access { content.remove(entry) }
        }
    }

    /**
     * Reacts to a field change
     */
    private fun fieldUpdated(field: F) {

        // add new entry

        if (field == newEntry?.field && isValid(field))
            addNewEntry()

        // update value

        access { updateValue() }

    }

    /**
     * Deletes the entry
     *
     * @param entry the entry to delete
     */
    protected fun delete(entry: ListEntry) {

        // delete

        entries.remove(entry)
        content.remove(entry)

        // place holder

        placeHolder.isVisible = isReadOnly && isEmpty

        // update value

        updateValue()

    }

    /**
     * Sets whether the list field should be in readonly mode
     *
     * Note that if the component is not editable and readOnly is false, the mode is NOT updated.
     * For instance, the component is defined as not editable in the GUI and the object is in edit mode.
     *
     * @param newReadOnly true to set the list field in readonly state, false to put it in edit mode
     */
    override fun setReadOnly(newReadOnly: Boolean) {

        // A non-editable list ignores requests to leave readonly mode, so it stays readonly even
        // when asked to enter edit mode.
        if (!isEditable() && !newReadOnly)
            return

        super.setReadOnly(newReadOnly)

        // read only

        access {

            // update new entry

            if (newReadOnly)
                // Readonly mode drops the blank new entry. Edit mode appends one, first promoting
                // an existing new entry if it is filled and valid.
                removeNewEntry()
            else
                addNewEntry()

            // update all entries

            for (entry in entries)
                entry.setReadOnly(newReadOnly)

            // place holder

            placeHolder.isVisible = newReadOnly && isEmpty

        }

    }

    /**
     * Sets the presentation value for the field
     *
     * @param newPresentationValue the new presentation value
     */
    override fun setPresentationValue(newPresentationValue: List<T>?) {
        // The rebuild is synchronized on entries so that two calls cannot interleave their clear
        // and add steps.
        synchronized(entries) {

            // remove new entry

            removeNewEntry()

            // remove current values

            for (entry in entries)
                access { content.remove(entry) }
            entries.clear()

            // reset ID index

            nextIdIndex = 1

            // add new values

            if (!newPresentationValue.isNullOrEmpty())
                for (value in newPresentationValue)
                    // Passing false skips updateValue for each item, so the model value is not
                    // recomputed while the list is only partly rebuilt.
                    add(value, false)

            // add new entry - at the end

            if (!isReadOnly)
                // The blank new entry is appended last, after all given values, and only in edit
                // mode.
                addNewEntry()

            // update place holder

            access { placeHolder.isVisible = isReadOnly && isEmpty }

        }
    }

    /**
     * Generates the model value from the presentation value
     *
     * @return the model value based on a presentation value
     */
    override fun generateModelValue(): List<T> {

        // collect

        val result: MutableList<T> = ArrayList()
        for (entry in entries)
            // Hidden entries are skipped, and so is the new entry while it is blank. For example,
            // saved values a and b plus an empty new entry give [a, b]; if the new entry holds c,
            // the result is [a, b, c].
            if (entry.isVisible && (entry != newEntry || !entry.field.isEmpty))
                result += entry.value

        // return

        return result

    }

}
