/*
 * Adds a third, indeterminate state to a Vaadin checkbox and exposes it as a null value, so
 * getValue, setValue(null) and the empty value all mean indeterminate.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.checkbox.Checkbox

class IndeterminateCheckbox : Checkbox() {
    private var _indeterminate = false

    init {
        // Only user clicks move between states: unchecking a determinate box makes it
        // indeterminate instead of false, and any click while indeterminate just clears the flag
        // and keeps the value sent.
        addValueChangeListener {
            if (it.isFromClient) {
                if (_indeterminate) {
                    setIndeterminate(false)
                } else if (it.value == false) {
                    setIndeterminate(true)
                }
            }
        }
    }

    override fun getValue(): Boolean? = if (!isIndeterminate()) {
        super.getValue()
    } else {
        null
    }

    override fun setValue(value: Boolean?) {
        if (value != null) {
            setIndeterminate(false)
            super.setValue(value)
        } else {
            setIndeterminate(true)
        }
    }

    override fun getEmptyValue(): Boolean? {
        return null
    }

    override fun setIndeterminate(indeterminate: Boolean) {
        super.setIndeterminate(indeterminate)
        _indeterminate = indeterminate
        if (indeterminate && super.getValue() == false) {
            // The underlying value is kept true while indeterminate
            super.setValue(true)
        }
    }
}
