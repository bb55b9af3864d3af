/*
 * A Vaadin radio group that also writes its read-only state as a readonly attribute on each child
 * element.
 */
package com.melrelix.web.component

class RadioButtonGroup<T> : com.vaadin.flow.component.radiobutton.RadioButtonGroup<T>() {

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)

        element.children.forEach {
            it.setAttribute("readonly", readOnly)
        }
    }
}
