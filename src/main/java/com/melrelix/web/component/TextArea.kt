/*
 * Extends the Vaadin text area with a oneRow flag that, when set true, collapses the inner
 * textarea element to one row on the client at first attach.
 */
package com.melrelix.web.component

class TextArea : com.vaadin.flow.component.textfield.TextArea {

    constructor() : super()
    constructor(label: String) : super(label)
    constructor(label: String, placeholder: String) : super(label, placeholder)
    constructor(label: String, initialValue: String, placeholder: String) : super(label, initialValue, placeholder)

    var oneRow: Boolean = false
        set(value) {
            field = value
            if (field) {
                // shrink the inner textarea to a single row once it is attached
                addAttachListener { event ->
                    if (event.isInitialAttach) {
                        event.ui.page.executeJs("for (const child of \$0.getElementsByTagName('textarea')) { child.setAttribute('rows', '1'); child.style['min-height'] = '1px';}", event.source)
                    }
                    // The listener unregisters after its first run either way, so setting the flag
                    // after the first attach only removes the listener.
                    event.unregisterListener()
                }
            }
        }
}
