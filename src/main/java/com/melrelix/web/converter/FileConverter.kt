/*
 * Converts between text and a File, with null or blank text meaning no file rather than an error.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.io.File

class FileConverter : Converter<String, File> {

    /**
     * Surrounding whitespace is trimmed, so " a.txt " becomes the file a.txt.
     */
    override fun convertToModel(value: String?, context: ValueContext?): Result<File> =
        if (value.isNullOrBlank()) Result.ok(null) else Result.ok(File(value.trim()))

    override fun convertToPresentation(value: File?, context: ValueContext?): String =
        value?.path ?: ""
}
