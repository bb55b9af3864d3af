/*
 * Base for composite form fields built on CustomField that also act as their own Validator.
 * validate() builds a fresh model value from the subfields through generateModelValue and passes
 * it to apply, so it checks what is on screen rather than the last committed value. Subclasses can
 * supply an id prefix for indexed ids. createHelpEntry builds plain, header or HTML help blocks.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.dom.ElementFactory

abstract class BaseField<T>(defaultValue: T? = null) :
    CustomField<T>(
        defaultValue,
    ),
    HasValidator,
    Validator<T> {
    /**
     * With prefix "phone" and index 2 the id becomes "phone-2". With the default null prefix no id
     * is set.
     */
    fun setId(index: Int) {
        getIdPrefix()?.let {
            setId("$it-$index")
        }
    }

    open fun getIdPrefix(): String? {
        return null
    }

    fun createHelpEntry(
        text: String,
        header: Boolean = false,
        html: Boolean = false,
    ): Component {
        return if (html) {
            // The text is parsed as markup inside one wrapping div, which Html needs as its single
            // root, and header is ignored.
            Html("<div>${text}</div>")
        } else {
            Div().apply {
                if (header) {
                    // A header is shown as centred bold text.
                    element.appendChild(
                        ElementFactory.createStrong(
                            text,
                        ),
                    )
                    addClassName("text-center")
                } else {
                    add(text)
                }
            }
        }
    }

    override fun validate(): ValidationResult =
        apply(this.generateModelValue(), ValueContext(this))

    override fun clearValidation() {
        super<HasValidator>.clearValidation()
    }
}
