/*
 * A Vaadin field that edits a period as a digits-only number plus a unit select, combined into a
 * PeriodBean. Each input change rebuilds the model value from both inputs through
 * generateModelValue, and setPresentationValue copies a bean back into them. The field is also its
 * own Validator: it reports nothing until validationEnabled is set or ModalValidator is active,
 * and then checks the number against minValue and maxValue.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.web.data.PeriodBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Spacer
import com.melrelix.web.util.access
import com.melrelix.web.validator.ModalValidator
import com.vaadin.flow.component.ItemLabelGenerator
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class PeriodField(
    minUnit: Period.Unit = Period.Unit.SECOND,
    maxUnit: Period.Unit = Period.Unit.HOUR,
    defaultValue: PeriodBean = PeriodBean(null, Period.Unit.SECOND)
) : CustomField<PeriodBean>(defaultValue), ItemLabelGenerator<Period.Unit>, Validator<PeriodBean>, HasValidator {

    var defaultValue: PeriodBean = defaultValue
    var validationEnabled = false
    var minValue: Int = 0
        set(value) {
            // Negative minimums are raised to 0.
            field = value.coerceAtLeast(0)
        }
    var maxValue: Int = Int.MAX_VALUE
        set(value) {
            // Clamped against the minValue current at assignment, so setting minValue later leaves
            // maxValue as it is.
            field = value.coerceAtLeast(minValue)
        }

    private val units = mutableListOf<Period.Unit>()
    private val valueField = TextField()
    private val unitField = Select<Period.Unit>()
    private val content = Div()

    init {
        element.classList.add("bc-period")

        // The offered units run from the smallest to the largest of minUnit, maxUnit and the
        // default unit, in enum order; the defaults give SECOND through HOUR inclusive.
        mutableListOf(minUnit, maxUnit, defaultValue.unit).sorted().let { list ->
            Period.Unit.values().forEach {
                if (it in list.first()..list.last()) {
                    units.add(it)
                }
            }
        }

        valueField.also {
            it.valueChangeMode = ValueChangeMode.EAGER
            it.allowedCharPattern = "[0-9]"
            it.placeholder = Intl.format("n")
            it.value = defaultValue.value?.toString() ?: ""
            it.addClassNames("bc-period-value", "bc-first")
            it.addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT)
            // Validation results stay ok until the number is first focused.
            it.addFocusListener { validationEnabled = true }
            it.addValueChangeListener { event ->
                if (event.isFromClient) {
                    validate()
                }
            }
            it.addBlurListener { event ->
                if (event.isFromClient) {
                    validate()
                }
            }
            // Refresh the unit labels so they follow the singular/plural form of the value
            it.addValueChangeListener { event ->
                if (event.oldValue.toIntOrNull() ?: 0 > 1) {
                    if (event.value.toIntOrNull() ?: 0 <= 1) {
                        unitField.setItemLabelGenerator(this@PeriodField)
                    }
                } else {
                    unitField.setItemLabelGenerator(this@PeriodField)
                }
                updateValue()
            }
        }

        unitField.also {
            it.addClassNames("bc-period-unit", "bc-last")
            it.setItemLabelGenerator(this)
            it.setItems(units)
            it.value = defaultValue.unit
            it.addValueChangeListener { updateValue() }
        }

        content.add(valueField, Spacer.thin(), unitField)

        add(content)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        valueField.isEnabled = enabled
        unitField.isEnabled = enabled
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)

        access {
            valueField.isReadOnly = readOnly
            // Read-only disables the unit select instead of marking it read-only.
            unitField.isEnabled = !readOnly
        }
    }

    /**
     * The empty value has no number but keeps the default unit.
     */
    override fun getEmptyValue() = PeriodBean(null, defaultValue.unit)

    /**
     * A label gains a trailing s unless the typed number is exactly 1. So "2" gives the plural,
     * and empty text also counts as plural.
     */
    override fun apply(item: Period.Unit): String =
        Intl.format(if ((valueField.value?.toIntOrNull() ?: 0) != 1) "${item.label}s" else item.label)

    override fun apply(value: PeriodBean?, context: ValueContext?): ValidationResult {
        // A null number, from empty or unparsable text, is an error with an empty message. With
        // minValue 5, a value of 3 gives "Must be at least 5".
        val result = if (validationEnabled || ModalValidator.isActive()) {
            value?.value
                ?.let { v ->
                    when {
                        v < minValue -> ValidationResult.error("Must be at least " + minValue)
                        v > maxValue -> ValidationResult.error("Must be at most " + maxValue)
                        else -> ValidationResult.ok()
                    }
                }
                ?: ValidationResult.error("")
        } else {
            ValidationResult.ok()
        }
        valueField.isInvalid = result.isError
        return result
    }

    /**
     * Checks the current text and unit, not the last stored value.
     */
    override fun validate(): ValidationResult = apply(generateModelValue(), ValueContext(this))

    override fun clearValidation() {
        valueField.isInvalid = false
        validationEnabled = false
    }

    override fun clear() {
        super.clear()

        // Reset after super.clear, which goes through setPresentationValue and may re-enable
        // validation.
        valueField.isInvalid = false
        validationEnabled = false
    }

    override fun setPresentationValue(value: PeriodBean?) {
        // A missing number falls back to the default's number, so an empty value still shows that
        // number.
        valueField.value = value?.value?.toString() ?: defaultValue.value?.toString() ?: ""
        unitField.value = value?.unit ?: defaultValue.unit
        validationEnabled = value?.isValid() ?: false
    }

    /**
     * Empty or non-numeric text gives a null number, and the current bounds travel with the bean.
     */
    override fun generateModelValue(): PeriodBean = valueField.value.toIntOrNull().let { value ->
        PeriodBean(value, unitField.value, minValue, maxValue)
    }
}
