/*
 * Builds a time-of-day editor from three two-digit inputs for hours, minutes and seconds,
 * separated by colons, and serves as its own Binder validator. Each input checks its digits
 * against a per-type maximum on blur and on client edits, then calls updateValue so
 * generateModelValue rebuilds a TimeBean from the three strings. Inputs show no error until
 * visited or while ModalValidator.isActive() is true. setPresentationValue and clearValidation
 * reset that visited state.
 */
package com.melrelix.web.component

import com.melrelix.web.data.TimeBean
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.ModalValidator
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class TimeField : BaseField<TimeBean>(TimeBean()), HasValidator, Validator<TimeBean> {

    /**
     * One of the three inputs; visited turns true on first focus and gates whether isValid reports
     * errors.
     */
    private inner class NumberField(val type: Type) : TextField() {
        var visited: Boolean = false

        init {
            // ON_BLUR sends the value only when focus leaves, and the char pattern plus max length
            // limit input to at most two digits, so negatives cannot be typed.
            valueChangeMode = ValueChangeMode.ON_BLUR
            maxLength = 2
            allowedCharPattern = "[0-9]"
            placeholder = type.placeHolder
            addClassName(type.className)
            addThemeVariants(TextFieldVariant.LUMO_ALIGN_CENTER)
            addFocusListener {
                this.visited = true
            }
            addBlurListener {
                isValid()
            }
            addValueChangeListener {
                if (!it.isFromClient) {
                    return@addValueChangeListener
                }
                // Only an unparsable or over-maximum value marks the input invalid; for example,
                // minute "75" gives null and turns invalid, while "7" becomes "07".
                this.isInvalid = type.valueOf(it.value).let { value ->
                    if (value == null) {
                        true
                    } else if (value in 0..9) {
                        // a single digit gets a leading zero; that change is not from the client,
                        // so the model is updated below
                        if (it.value.length == 1) {
                            setValue(it.value.padStart(2, '0'))
                        }
                        false
                    } else {
                        false
                    }
                }
                updateValue()
            }
        }

        override fun setValue(value: String?) {
            super.setValue(value)
        }

        /**
         * Reports valid without checking until the input has been focused or
         * ModalValidator.isActive() is true; once checked, an empty string parses to null and
         * counts as invalid.
         */
        fun isValid(): Boolean {
            return if (!visited && !ModalValidator.isActive()) {
                true
            } else {
                type.valueOf(this.value) != null
            }.also {
                this.isInvalid = !it
            }
        }

    }

    private fun getNumberSeparator(): Span {
        return Span().apply {
            addClassName("bc-separator")
            add(":")
        }
    }

    /**
     * Declared before the init block so they are already constructed when init adds them to
     * content.
     */
    private val hourField = NumberField(Type.HOUR)
    private val minuteField = NumberField(Type.MINUTE)
    private val secondField = NumberField(Type.SECOND)
    private val content = Div()

    init {
        element.classList.add("bc-time")
        content.add(hourField)
        content.add(getNumberSeparator())
        content.add(minuteField)
        content.add(getNumberSeparator())
        content.add(secondField)
        add(content)
    }

    private enum class Type(val placeHolder: String, val className: String, val maxValue: Int) {
        HOUR(Intl.format("hh"), "bc-hour", 23),
        MINUTE(Intl.format("mm"), "bc-minute", 59),
        SECOND(Intl.format("ss"), "bc-second", 59);

        /**
         * Returns the parsed number if it is at most maxValue, else null; for example, HOUR maps
         * "24" to null and "23" to 23.
         */
        fun valueOf(value: String): Int? {
            return value.toIntOrNull()?.let {
                if (it > maxValue) {
                    null
                } else {
                    it
                }
            }
        }
    }

    /**
     * On failure, each input re-runs isValid so the offending ones get marked; the error carries
     * an empty message.
     */
    override fun apply(value: TimeBean?, context: ValueContext?): ValidationResult {
        return if (value?.time != null) {
            ValidationResult.ok()
        } else {
            hourField.isValid()
            minuteField.isValid()
            secondField.isValid()
            ValidationResult.error("")
        }
    }

    /**
     * Also resets visited so errors stay hidden until the user focuses an input again.
     */
    override fun clearValidation() {
        hourField.isInvalid = false
        hourField.visited = false
        minuteField.isInvalid = false
        minuteField.visited = false
        secondField.isInvalid = false
        secondField.visited = false
    }

    override fun setPresentationValue(value: TimeBean?) {
        if (value != null) {
            hourField.value = value.hour?.toString()?.padStart(2, '0')
            minuteField.value = value.minute?.toString()?.padStart(2, '0')
            secondField.value = value.second?.toString()?.padStart(2, '0')
            // Marked visited so later validation shows errors on a loaded value right away.
            hourField.visited = true
            minuteField.visited = true
            secondField.visited = true
        } else {
            hourField.clear()
            hourField.isInvalid = false
            hourField.visited = false
            minuteField.clear()
            minuteField.isInvalid = false
            minuteField.visited = false
            secondField.clear()
            secondField.isInvalid = false
            secondField.visited = false
        }
    }

    /**
     * Empty or non-numeric inputs become null parts of the TimeBean.
     */
    public override fun generateModelValue() =
        TimeBean(hourField.value.toIntOrNull(), minuteField.value.toIntOrNull(), secondField.value.toIntOrNull())
}
