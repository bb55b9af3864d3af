/*
 * Converts between text and a URI, turning bad syntax into a binder error instead of a thrown
 * exception.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.URI
import java.net.URISyntaxException

class URIConverter : Converter<String, URI> {

    override fun convertToModel(value: String?, context: ValueContext?): Result<URI> =
        if (value.isNullOrBlank()) {
            Result.ok(null)
        } else {
            try {
                // The text is trimmed before parsing, so spaces around it pass, but a space inside
                // still fails.
                Result.ok(URI(value.trim()))
            } catch (e: URISyntaxException) {
                // The exception's message becomes the error text, with toString used when there is
                // no message.
                Result.error(e.message ?: e.toString())
            }
        }

    override fun convertToPresentation(value: URI?, context: ValueContext?): String =
        value?.toString() ?: ""
}
