/*
 * Describes icons as a glyph name plus CSS classes and turns each description into a Vaadin Span
 * on demand. The shared instances in the companion are plain descriptions, so every view calls
 * asComponent to get its own element. The class-only entries rely purely on their icon-font
 * classes, while the material-symbols entries also write their glyph name as the span's text.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.html.Span

/**
 * Because classes is a vararg after a defaulted name, a class-only icon must pass classes by name
 * with arrayOf; a lone positional string would become the name instead.
 */
class Icon(
    val name: String = "",
    vararg val classes: String
) {
    /**
     * Builds a new Span on every call, since one Vaadin component can only sit in one parent;
     * bc-icon always comes first, followed by this icon's own classes.
     */
    fun asComponent(): Span =
        Span().apply {
            classNames.add("bc-icon")
            classNames.addAll(classes)
            // A blank name adds no text, leaving the look entirely to the classes.
            if (name.isNotBlank()) {
                text = name
            }
        }

    companion object {
        val TONBO = Icon(classes = arrayOf("icon-logo-small"))
        val MELRELIX = Icon(classes = arrayOf("icon-logo"))
        val MELRELIX_LANDSCAPE = Icon(classes = arrayOf("icon-logo-large"))
        val ACLS = Icon(classes = arrayOf("fas", "fa-shield-alt"))
        val CALENDAR = Icon(classes = arrayOf("far", "fa-calendar-alt"))
        val CLOCK = Icon(classes = arrayOf("fas", "fa-clock"))
        val CLOSE = Icon(classes = arrayOf("fas", "fa-window-close"))
        val MANUAL = Icon(classes = arrayOf("far", "fa-file-alt"))
        val ELLIPSIS = Icon(classes = arrayOf("fas", "fa-ellipsis-h"))
        /**
         * Here the first string is the name, so "zoom_out_map" becomes the span text and the
         * second string is its only extra class.
         */
        val EXPAND = Icon("zoom_out_map", "material-symbols-outlined")
        val FORWARD = Icon("fast_forward", "material-symbols-filled")
        val JOB_FLOW = Icon(classes = arrayOf("fas", "fa-sitemap"))
        val HISTORY = Icon(classes = arrayOf("fas", "fa-history"))
        val HOME = Icon(classes = arrayOf("fas", "fa-home"))
        val LINK = Icon(classes = arrayOf("fas", "fa-external-link-alt"))
        val INHERIT = Icon(classes = arrayOf("fas", "fa-arrow-circle-up"))
        val ITEM_CREATE = Icon("draft", "material-symbols-filled")
        val ITEM_COPY = Icon("file_copy", "material-symbols-filled")
        val JOB = Icon(classes = arrayOf("fas", "fa-cog"))
        val JOB_OUTPUT = Icon(classes = arrayOf("fas", "fa-upload"))
        val LOCK_CLOSED = Icon(classes = arrayOf("fas", "fa-lock"))
        val LOCK_OPEN = Icon(classes = arrayOf("fas", "fa-lock-open"))
        val MINUS_CIRCLE = Icon(classes = arrayOf("fas", "fa-minus-circle"))
        val PROPERTIES = Icon(classes = arrayOf("fas", "fa-code"))
        val PUBLIC = Icon(classes = arrayOf("fas", "fa-eye"))
        val REFRESH = Icon("sync", "material-symbols-outlined")
        val RUNTIME_VISIBLE = Icon("schedule", "material-symbols-outlined")
        val RUNTIME_INVISIBLE = Icon("history_toggle_off", "material-symbols-outlined")
        val HELP = Icon(classes = arrayOf("far", "fa-question-circle"))
        val SECRET = Icon(classes = arrayOf("fas", "fa-eye-slash"))
        val SHOUT = Icon(classes = arrayOf("fas", "fa-bullhorn"))
        val SERVER = Icon(classes = arrayOf("fas", "fa-server"))
        val SETTINGS = Icon(classes = arrayOf("fas", "fa-cog"))
        val START = Icon("play_arrow", "material-symbols-filled")
        val STOP = Icon("stop", "material-symbols-filled")
        val TERMINAL = Icon(classes = arrayOf("fas", "fa-terminal"))
        val TRASH = Icon("delete", "material-symbols-filled")
        val USER = Icon(classes = arrayOf("fas", "fa-user"))
    }
}
