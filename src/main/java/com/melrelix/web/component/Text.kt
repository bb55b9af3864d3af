/*
 * Renders strings as stacked div blocks inside a container styled bc-text-area, with one child div
 * per addLine call. Every addLines and setLines overload joins its list with newlines and hands
 * off to addLine(String, Collection). That method splits on line breaks, puts a br between lines,
 * and mounts tag-wrapped pieces as Html and other pieces as text. setLines removes earlier blocks
 * first.
 */
package com.melrelix.web.component

import com.melrelix.core.StringUtils
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.dom.ElementFactory
import java.util.regex.Pattern

class Text : Div() {

    init {
        classNames.add("bc-text-area")
    }

    companion object {
        /**
         * Matches an opening tag through the same-named closing tag via the \1 backreference,
         * lazily and case-insensitively, with at least one character between them; in "a <b>x</b>
         * c" it matches "<b>x</b>".
         */
        val htmlPattern: Pattern = Pattern.compile("<([a-z]+)[^>]*>.+?</\\1>", Pattern.CASE_INSENSITIVE)
    }

    fun clear() {
        removeAll()
    }

    fun addLine(line: String, vararg classes: String) {
        addLine(line, classes.asList())
    }

    fun addLine(value: String, classes: Collection<String>) {
        val div = Div()
        if (classes.isNotEmpty()) {
            div.element.classList.addAll(classes)
        }
        var empty = true
        value.split("\\R".toRegex()).forEach { line ->
            if (!empty) {
                div.element.appendChild(ElementFactory.createBr())
            }
            if (!line.isBlank()) {
                // HTML fragments are rendered as markup, everything else as plain text
                StringUtils.split(line, htmlPattern, true, false).forEach {
                    if (it.startsWith("<") && it.endsWith(">")) {
                        div.add(Html(it))
                    } else {
                        div.add(it)
                    }
                }
            }
            empty = false
        }
        add(div)
    }

    fun addLines(lines: List<String>, vararg classes: String) {
        addLine(lines.joinToString("\n"), classes.asList())
    }

    fun addLines(lines: List<String>, classes: Collection<String>) {
        addLine(lines.joinToString("\n"), classes)
    }

    fun setLines(lines: List<String>, vararg classes: String) {
        clear()
        addLines(lines, *classes)
    }

    fun setLines(lines: List<String>, classes: Collection<String>) {
        clear()
        addLine(lines.joinToString("\n"), classes)
    }

}
