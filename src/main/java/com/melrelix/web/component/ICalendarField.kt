/*
 * Lets a user pick an iCalendar source by URI, either from a combo box listing the default
 * calendars and the calendars in the given NameData, or by typing a URI that is then loaded as an
 * ICalendarData. Each URI maps to an Item holding the loaded calendar or the load error, and the
 * current Item drives validation through a Binder whose validator is this field's apply. Typed
 * URIs that load are cached in the item map. Once any valid value has been accepted, custom input
 * is switched off and invalid values revert to the previous one.
 */
package com.melrelix.web.component

import com.melrelix.core.calendar.ICalendarData
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.vaadin.flow.component.ItemLabelGenerator
import com.vaadin.flow.component.combobox.ComboBox
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI
import java.net.URISyntaxException

class ICalendarField(data: NameData?) : BaseField<URI>() {

    /**
     * An Item is valid when it has no URI or its calendar loaded, so an empty selection passes
     * here and is caught only by asRequired.
     */
    data class Item(var uri: URI? = null, var icalendar: ICalendarData? = null, var error: String? = null) {
        fun isValid(): Boolean {
            return uri == null || icalendar != null
        }

        fun validate(): ValidationResult {
            return if (isValid()) {
                ValidationResult.ok()
            } else {
                ValidationResult.error(error ?: "")
            }
        }
    }

    /**
     * Replacing the data refreshes the combo box entries and reselects the current URI.
     */
    var data = data
        set(value) {
            field = value
            setItems()
        }

    private var items = mutableMapOf<URI, Item>()
    private var item: Item = Item()
    private val binder = Binder<Item>(Item::class.java)
    /**
     * Stays true until the first valid value; while true an invalid value is kept instead of
     * reverted.
     */
    private var newField = true

    private val content = Div()
    private val valueWrapper = Div()
    private val valueField = ComboBox<URI>()

    var isDuplicate = false
        set(value) {
            field = value
            access {
                valueField.isInvalid = value
            }
        }

    init {
        binder.bean = Item()

        setWidthFull()
        add(content)

        valueWrapper.setWidthFull()
        content.add(valueWrapper)

        valueField.isPreventInvalidInput = true
        valueField.setWidthFull()
        // Shows the calendar's name, falling back to the URI text when no loaded calendar is
        // cached for it.
        valueField.itemLabelGenerator = ItemLabelGenerator { uri ->
            val item = items[uri]
            item?.icalendar?.name ?: uri.toString()
        }

        setItems()

        // Validation runs through this field's apply, so the error shown comes from the current
        // Item rather than from the URI value itself.
        binder.forField(valueField)
            .withValidator(this)
            .asRequired()
            .bind("uri")

        valueField.addBlurListener {
            // Clearing the box drops the previously selected Item so the binder sees an empty
            // selection.
            if (valueField.value == null && item.uri != null) {
                item = getItem(valueField.value)
                binder.readBean(item)
            }
        }

        valueField.addCustomValueSetListener {
            // Text that is no URI at all is refused with the reason, and the value stays as it was.
            val uri = try { URI(it.detail) } catch (e: URISyntaxException) {
                errorMessage = e.message
                isInvalid = true
                return@addCustomValueSetListener
            }
            item = getItem(uri)
            // Captured before readBean and validate, which would otherwise reset the field's error
            // state.
            val refused = if (item.icalendar == null) item.error ?: "" else null
            if (item.icalendar != null) {
                // A calendar that loaded is cached so later lookups and labels reuse it without
                // reloading.
                item.uri?.let { uri -> items[uri] = item }
                valueField.isAllowCustomValue = false
                newField = false
            }

            binder.readBean(item)
            binder.validate()
            // The combo box's own check clears the binder's error, so a refused item's error shows
            // on this field.
            errorMessage = refused
            isInvalid = refused != null
        }

        valueField.addValueChangeListener {
            val uri = it.value
            item = getItem(uri)

            // An unloadable calendar reverts to the previous value once the field has been set
            if (item.isValid()) {
                isInvalid = false
                valueField.isAllowCustomValue = false
                newField = false
            } else if (!newField) {
                valueField.value = it.oldValue
            } else if (uri == null) {
                item = Item()
                binder.readBean(item)
            }

            binder.validate()

            updateValue()
        }
        valueWrapper.add(valueField)
    }

    /**
     * Defaults are added first, then the data's calendars sorted by the key name:uri, e.g.
     * Holidays before Work. A URI already in the map keeps its position but takes the newer Item.
     */
    private fun setItems() {
        ICalendarData.defaultCalendars.values.forEach {
            items[it.uri] = Item(it.uri, it)
        }
        val icalendars = mutableMapOf<String, ICalendarData>()
        data?.icalendars?.values?.forEach {
            icalendars["${it.name}:${it.uri}"] = it
        }
        icalendars.toSortedMap().values.forEach {
            items[it.uri] = Item(it.uri, it)
        }
        valueField.setItems(items.keys)

        // Restores the selection after the combo box items are replaced.
        val uri = item.uri
        if (uri != null) {
            valueField.value = uri
        }
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)

        valueField.isReadOnly = readOnly

        // The calendar's text is shown as a tooltip only while read-only and a calendar is loaded.
        if (readOnly) {
            val icalendar = item.icalendar
            if (icalendar != null) {
                Tooltip.set(valueWrapper, icalendar.toString(), Tooltip.TEXT_CONFIG)
            } else {
                Tooltip.clear(valueWrapper)
            }
        } else {
            Tooltip.clear(valueWrapper)
        }
    }

    /**
     * Ignores the passed value and reports the state of the current Item, including its load
     * error.
     */
    override fun apply(value: URI?, context: ValueContext?): ValidationResult {
        return item.validate()
    }

    override fun setPresentationValue(uri: URI?) {
        item = getItem(uri)
        // Typing a URI is allowed only while the presented value has no loaded calendar.
        valueField.isAllowCustomValue = item.icalendar == null

        binder.readBean(item)
    }

    override fun generateModelValue(): URI? {
        return valueField.value
    }

    // Loads the calendar for an unknown URI, keeping the error message on failure
    private fun getItem(uri: URI?): Item {
        if (uri == null) {
            return Item()
        }

        // An unknown URI gets a fresh Item that is not put into the map here.
        val item = items[uri] ?: Item(uri)
        if (!item.isValid()) {
            try {
                // Invalid Items are retried on every lookup, so a failed load is attempted again
                // each time.
                item.icalendar = ICalendarData(uri)
            } catch (e: Exception) {
                item.error = e.message
            }
        }
        return item
    }

}
