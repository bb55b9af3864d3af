/*
 * Converts between text and a URL; null or blank text means no URL, and a malformed one becomes a
 * binder error.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.MalformedURLException
import java.net.URL

class URLConverter : Converter<String, URL> {

    override fun convertToModel(value: String?, context: ValueContext?): Result<URL> =
        if (value.isNullOrBlank()) {
            Result.ok(null)
        } else {
            try {
                // The URL constructor needs a known protocol, so a bare host name without one
                // fails here.
                Result.ok(URL(value.trim()))
            } catch (e: MalformedURLException) {
                // The exception's message becomes the error text, with toString used when there is
                // no message.
                Result.error(e.message ?: e.toString())
            }
        }

    override fun convertToPresentation(value: URL?, context: ValueContext?): String =
        value?.toString() ?: ""
}
