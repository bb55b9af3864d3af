/*
 * Shows a job's finished status as two read-only text fields: a narrow centered one for the exit
 * value and a wider one for a short message. setValue fills them from a Status and optional
 * Trigger, hides the code field when the result is EXCEPTION or KILLED, and returns a localized
 * label for the caller to show. resultStyle is kept between calls so that each call swaps the
 * result CSS class on both fields only when the result changes.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Status
import com.melrelix.core.job.Status.Result.EXCEPTION
import com.melrelix.core.job.Status.Result.KILLED
import com.melrelix.core.job.Trigger
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Unit
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.textfield.TextFieldVariant

class ResultField(): Div() {
    private val codeField = TextField()
    private val messageField = TextField()
    var label = ""
    private var resultStyle = ""

    init {
        addClassName("bc-result")
        codeField.apply {
            addClassName("bc-first")
            addThemeVariants(TextFieldVariant.LUMO_ALIGN_CENTER)
            isReadOnly = true
            this@ResultField.add(this)
        }
        messageField.apply{
            addClassName("bc-last")
            isReadOnly = true
            this@ResultField.add(this)
        }
    }

    fun setValue(status: Status, trigger: Trigger?): String {
        // Every result other than EXCEPTION and KILLED counts as success here, and that decides
        // code field visibility and the bc-last class below.
        val isSuccess = status.result != EXCEPTION && status.result != KILLED

        // For a killed job the code field keeps its previous text, but it is hidden further down,
        // so that text never shows.
        if (status.result == KILLED) {
            label = Intl.format("Killed by")
            messageField.value = trigger?.text ?: Intl.format("Unknown user/process")
        }
        else {
            label = Intl.format(status.result.label)
            // For example, exit value 127 gives "127", so the width becomes 3 + 1 = 4 em.
            val exitStr = status.exitValue.toString()
            codeField.value = exitStr
            // size the code field to fit the exit value
            codeField.setWidth((exitStr.length + 1).toFloat(), Unit.EM)
            // Only the first line of a multi-line message is shown; a null message gives an empty
            // field.
            messageField.value = status.message?.split("\n")?.first() ?: ""
        }
        codeField.isVisible = isSuccess

        if (isSuccess) {
            messageField.addClassName("bc-last")
        }
        else {
            messageField.removeClassName("bc-last")
        }
        // The class name comes from the lowercased label, so a label "Error" would yield
        // "bc-result-error".
        val style = "bc-result-%1\$s".format(status.result.label.lowercase())
        if (style != resultStyle) {
            // resultStyle starts empty, so the first call has nothing to remove and only adds the
            // new class.
            if (resultStyle.isNotBlank()) {
                codeField.removeClassName(resultStyle)
                messageField.removeClassName(resultStyle)
            }
            resultStyle = style
            codeField.addClassName(resultStyle)
            messageField.addClassName(resultStyle)
        }
        return label
    }
}
