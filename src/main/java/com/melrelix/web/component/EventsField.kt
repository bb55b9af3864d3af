/*
 * Provides a list editor for job event conditions that only accepts an entry when its job name is
 * usable. Every new row is prefilled from the most recently edited row through the shared
 * lastValue. Whatever is assigned to data goes to the name converter and validator, and apply uses
 * it for the lookup checks. On each validation pass, apply checks every entry, collects error
 * kinds in a set and writes a message to errorMessage. It returns a single pass or fail result.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.EventBean
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.melrelix.web.validator.NameValidator
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class EventsField(
    var job: Name? = null,
    var hasSchedule: Boolean = false
) : ListField<EventBean, EventField>() {

    /**
     * Starts with a SUCCESS result. Any change in any field created by newField replaces this, so
     * the next new row repeats the latest edit.
     */
    var lastValue = EventBean().apply {
        result = Status.Result.SUCCESS
    }

    private val nameConverter = NameConverter()
    private val nameValidator = NameValidator()
    var data: NameData? = null
        set(value) {
            nameConverter.data = value
            nameValidator.data = value
            field = value
        }

    init {
        setEditable(false)
        element.classList.add("bc-event-list")
    }

    /**
     * Each new row gets a fresh bean that copies four properties, so it never shares an instance
     * with lastValue.
     */
    override fun newField(editable: Boolean) = EventField(nameConverter).apply {
        value = EventBean().apply {
            type = lastValue.type
            state = lastValue.state
            result = lastValue.result
            maxAge = lastValue.maxAge
        }
        addValueChangeListener { lastValue = it.value }
    }

    /**
     * A null job fails through the elvis, and so does a job whose string form is empty.
     */
    override fun isValid(field: EventField) = field.value?.job?.run {
        toString().isNotEmpty()
    } ?: false

    /**
     * Error kinds go in a set, so repeated failures collapse. The jobs set records the names seen
     * in this pass for the duplicate check.
     */
    override fun apply(events: List<EventBean>?, context: ValueContext?) = mutableSetOf<Error>().let { errors ->
        mutableSetOf<Name>().let { jobs ->
            entries.forEach { entry ->
                // An untouched blank new entry is not validated
                if (entry == newEntry && newEntry?.field?.isEmpty == true) {
                    return@forEach
                }
                with(entry.field) {
                    if (validate().isError) {
                        errors.add(Error.INVALID)
                    }
                    value.also { value ->
                        with(value.job) {
                            // Reset for each entry. The access block overwrites errorMessage per
                            // entry, so the message left over comes from the last entry checked,
                            // and it is empty if that entry passed.
                            var error = ""
                            if (this == null) {
                                errors.add(Error.INVALID)
                                // Skips this entry's errorMessage update, so the text from an
                                // earlier entry stays.
                                return@forEach
                            } else if (this == job) {
                                error = Intl.format("Cannot refer to self")
                                errors.add(Error.INVALID)
                            } else if (hasSchedule && value.type == Condition.Type.ANY) {
                                error = Intl.format("Job cannot have both schedules and triggers")
                                errors.add(Error.INVALID)
                            } else {
                                // The duplicate and existence checks run only once data is set.
                                // For example, with entries A, B, A, the third add returns false
                                // and DUPLICATE is recorded. A later branch can still replace that
                                // message.
                                data?.run {
                                    if (!jobs.add(this@with)) {
                                        error = Intl.format("Duplicate job")
                                        errors.add(Error.DUPLICATE)
                                    }
                                    if (!isWildcard) {
                                        if (exists(this@with) && !isJob(this@with)) {
                                            error = Intl.format("Not a job")
                                            errors.add(Error.INVALID)
                                        }
                                    } else if (value.type == Condition.Type.ALL && isWildcardRecursive) {
                                        error = Intl.format("Job conditions cannot be recursive")
                                        errors.add(Error.INVALID)
                                    }
                                }
                            }
                            access(this@EventsField) {
                                errorMessage = error
                            }
                        }
                    }
                }
            }
        }
        if (errors.isEmpty()) {
            ValidationResult.ok()
        } else {
            // The message is empty because the per-entry text has already been written to
            // errorMessage.
            ValidationResult.error("")
        }
    }
}
