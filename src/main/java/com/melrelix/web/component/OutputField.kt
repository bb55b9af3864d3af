package com.melrelix.web.component

import com.melrelix.core.job.Output
import com.melrelix.web.util.Scroll
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.splitlayout.SplitLayout

/**
 * Output field with special summary view
 */
class OutputField : Div() {

    /**
     * The full field is used for output without a tail
     */
    private val fullField: Text

    /**
     * The summary field for output with a tail
     */
    private val summaryField: SplitPanel

    /**
     * The head part of the summary
     */
    private val headField: Text

    /**
     * The tail part of the summary
     */
    private val tailField: Text

    /**
     * Initializes the component
     */
    init {

        // core

        addClassName("bc-output")
        addClassName("bc-flex-vertical")

        // full field

        fullField = Text()
        add(fullField)

        // summary

        summaryField = SplitPanel()
        summaryField.orientation = SplitLayout.Orientation.VERTICAL
        // The summary stays hidden until an output with a tail arrives.
        summaryField.isVisible = false
        add(summaryField)

        // summary - head

        headField = Text()
        summaryField.add(headField, false)

        // summary - tail

        tailField = Text()
        summaryField.add(tailField, false)

    }

    /**
     * Clears the output
     */
    fun clear() {

        // full field

        fullField.clear()
        fullField.isVisible = true

        // summary field

        headField.clear()
        tailField.clear()
        summaryField.isVisible = false

    }

    /**
     * Sets the output to display
     *
     * @param output the output to display
     */
    fun setValue(output: Output) {

        val hasTail = output.hasTail()

        // Output without a tail is shown whole in fullField, and the summary parts are emptied so
        // they keep no stale text.
        if (!hasTail) {
            fullField.setLines(output.head)
            Scroll.toStart(fullField)
            headField.clear()
            tailField.clear()
        } else {
            fullField.clear()
            headField.setLines(output.head)
            tailField.setLines(output.tail)
            // The splitters are reset before scrolling so each new output starts from the default
            // split.
            summaryField.resetSplitters()
            Scroll.toStart(headField)
            // The head is scrolled to its first lines and the tail to its last, so both ends of
            // the output are in view.
            Scroll.toEnd(tailField)
        }

        // Exactly one of the two views is visible after each call.
        fullField.isVisible = !hasTail
        summaryField.isVisible = hasTail

    }

}
