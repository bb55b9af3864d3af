package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.io.File
import java.net.URL

/**
 * The path is kept as written, {{ variables }} included: the agent reads it back with URL.getPath().
 */
class FileToURLConverter : Converter<File, URL> {

    override fun convertToModel(value: File?, context: ValueContext?): Result<URL> =
        if (value == null) Result.ok(null) else Result.ok(URL("file:%s".format(value.path)))

    override fun convertToPresentation(value: URL?, context: ValueContext?): File? =
        value?.let { File(it.path) }
}
