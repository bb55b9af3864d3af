/*
 * A list editor of property rows whose allowed property types follow the selected job type.
 * setJobType rebuilds the type list, resets lastType and the new row's type when they fall outside
 * it, and pushes the list to every row. New rows start with the type last picked, and validation
 * checks all rows together for duplicate names and for each row's own errors.
 */
package com.melrelix.web.component

import com.melrelix.core.Property
import com.melrelix.core.job.Job
import com.melrelix.core.property.Schema
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class PropertiesField() : ListField<PropertyBean, PropertyField>() {

    private var lastType = Property.Type.DEFAULT
    private val types = mutableListOf<Property.Type>()

    init {
        element.classList.add("bc-property-list")
    }

    /**
     * A null job type leaves the list empty and lastType untouched. Otherwise UNSET is appended
     * after the job's types.
     */
    fun setJobType(jobType: Job.Type?) {
        types.clear()
        jobType
            ?.let {
                Job.getPropertyTypes(it).toMutableList()
            }
            ?.also {
                types.addAll(it)
                types.add(Property.Type.UNSET)
                if (!types.contains(lastType)) {
                    lastType = Property.Type.DEFAULT
                }
            }

        newEntry?.field?.let {
            if (!types.contains(it.type)) {
                it.type = Property.Type.DEFAULT
            }
        }

        access {
            entries.forEach { it.field.setTypes(types) }
        }
    }

    override fun newField(editable: Boolean): PropertyField =
        PropertyBean().also {
            it.property.type = lastType
        }.let { value ->
            PropertyField(editable).also { field ->
                field.setTypes(types)
                field.value = value
                field.validatorActive = false
                // Records the chosen type so the next new row starts with it.
                field.addValueChangeListener {
                    it.value?.also {
                        lastType = it.property.type
                    }
                }
            }
        }

    /**
     * True when there are no entries. Otherwise it is true only when every entry has a type other
     * than DEFAULT that is missing from the allowed types.
     */
    override fun isEmpty(): Boolean = entries.all {
        it.field.type.let { type ->
            type != Property.Type.DEFAULT && !types.contains(type)
        }
    }

    /**
     * Only name errors from the property's schema check count against a row here.
     */
    override fun isValid(field: PropertyField): Boolean =
        field.value.property.validate(Schema.Scope.ALL).let {
            !it.isNameError()
        }

    override fun apply(properties: List<PropertyBean>?, context: ValueContext?): ValidationResult {
        val errors = mutableSetOf<Error>()
        val names = mutableSetOf<String?>()
        entries.forEach {
            // The trailing new row is skipped while its field reports empty. Names are compared as
            // typed, nulls included, so for names a, b, a the third row is marked as a duplicate.
            if (it != newEntry || newEntry?.field?.isEmpty() != true) {
                it.field.also { field ->
                    field.value.property.name.also { name ->
                        if (!names.add(name)) {
                            errors.add(Error.DUPLICATE)
                            field.setErrorMessage(Intl.format("Duplicate property"))
                        } else {
                            field.setErrorMessage("")
                        }
                    }
                    if (field.validate().isError) {
                        errors.add(Error.INVALID)
                    }
                }
            }
        }
        return if (errors.isEmpty()) {
            ValidationResult.ok()
        } else {
            ValidationResult.error("")
        }
    }
}
