/*
 * Validates a File field against up to three switches: required, absolute and file. Before
 * checking, it can expand "{{...}}" variables in the path using the current values of an attached
 * PropertiesField. Checks run in order, and the first failure stops the rest and sets the message.
 */
package com.melrelix.web.validator

import com.melrelix.core.job.VariableFormatter
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import java.io.File

class FileValidator(
    var required: Boolean = false,
    var absolute: Boolean = true,
    var file: Boolean = true,
    // optional mapping of properties to resolve variables before
    // checking file validity
    var propertiesField: PropertiesField? = null
) : Validator<File> {

    /**
     * Paths that begin with a "{{ dir.tmp }}" placeholder are treated as absolute even though they
     * do not look absolute.
     */
    private val tmpDirRegex = "^\\{\\{\\s*dir.tmp\\s*}}.*".toRegex()
    override fun apply(value: File?, context: ValueContext?): ValidationResult {
        // A null value passes unless required is set.
        var success = value != null || !required
        var reason = ""
        val propertyValues = mutableMapOf<String, String>()
        // If two properties share a name, the later one wins.
        propertiesField?.let {
            for (propertyData in it.value) {
                propertyValues[propertyData.property.name] = propertyData.property.value
            }
        }
        // The run block lets return@run skip the remaining checks once one fails.
        run {
            if (success && value != null) {
                val fileName = value.toString()
                // Expansion happens only when at least one property is present; otherwise the raw
                // path is checked.
                val expanded =
                    if (propertyValues.isNotEmpty()) VariableFormatter.expand(
                        fileName,
                        propertyValues
                    ) else value.path
                if (absolute) {
                    if (!expanded.matches(tmpDirRegex) && !File(expanded).isAbsolute) {
                        success = false;
                        reason = Intl.format("File is not absolute");
                        return@run;
                    }
                }
                if (file) {
                    // A trailing separator marks a directory, so "/data/out/" fails when file is
                    // true.
                    if (expanded.endsWith(File.separator)) {
                        success = false;
                        reason = Intl.format("Not a file");
                        return@run;
                    }
                }
            }
        }
        if (!success) {
            return ValidationResult.error(reason)
        }
        return ValidationResult.ok()
    }
}
