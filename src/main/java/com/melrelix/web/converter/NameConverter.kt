/*
 * Converts between the text in a Vaadin field and a Name. Empty input becomes null, and a
 * URISyntaxException from the Name constructor becomes a binder error. When showing a value, it
 * appends "/" to names that data reports as groups, unless group is set or the name is ROOT.
 */
package com.melrelix.web.converter

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.URISyntaxException

class NameConverter(
    var data: NameData? = null,
    var group: Boolean = false
) : Converter<String, Name> {

    override fun convertToModel(value: String?, context: ValueContext?): Result<Name> {
        return if (value.isNullOrEmpty()) {
            Result.ok(null)
        } else {
            try {
                Result.ok(Name(value))
            } catch (e: URISyntaxException) {
                // If the context has no component, the safe-call chain skips this and the error is
                // still returned.
                context?.component?.get()?.element?.classList?.remove("bc-warning")
                Result.error(e.message)
            }
        }
    }

    fun isGroup(name: Name): Boolean {
        return data?.isGroup(name) ?: false
    }

    override fun convertToPresentation(value: Name?, context: ValueContext?): String {
        return if (value == null) {
            ""
        } else {
            value.toString() + if (data?.isGroup(value) == true && !group && value != Name.ROOT) "/" else ""
        }
    }

}
