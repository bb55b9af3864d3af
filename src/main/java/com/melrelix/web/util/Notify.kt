/*
 * Builds and opens Vaadin notifications at three levels, and tracks open error notifications so
 * that closeAll can close them later. Each public function passes fixed choices to the private
 * notification builder. The builder lays out caption, optional description and, for internal
 * errors, a support contact line, then sets the theme, position and timeout. Notifications that
 * never time out get a close button. Errors also get a page-wide click overlay and an
 * opened-change listener that keeps the shared list current.
 */
package com.melrelix.web.util

import com.melrelix.core.Configs
import com.melrelix.web.component.HtmlText
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.icon.Icon
import com.vaadin.flow.component.notification.Notification
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.orderedlayout.VerticalLayout
import java.util.Collections

object Notify {

    enum class Type {
        INFO, WARNING, ERROR
    }

    /**
     * Milliseconds before info and warning notifications close by themselves; every error uses 0
     * instead and stays open.
     */
    private const val DURATION = 5000

    /**
     * Holds only error notifications that are currently open, in every session's UIs; the
     * opened-change listener adds and removes them.
     */
    private val notifications: MutableList<Notification> = Collections.synchronizedList(ArrayList())

    fun info(caption: String, description: String? = null, bar: Boolean = true) = notification(caption, description, Type.INFO, bar, false)

    fun warning(caption: String, description: String? = null, bar: Boolean = true) = notification(caption, description, Type.WARNING, bar, false)

    fun error(caption: String, description: String? = null, bar: Boolean = true) = notification(caption, description, Type.ERROR, bar, false)

    /**
     * Unlike the others, defaults to the centred stacked layout and adds the support contact line
     * under the description.
     */
    fun internal(description: String, bar: Boolean = false) = notification("Internal error", description, Type.ERROR, bar, true)

    private fun notification(caption: String, description: String?, type: Type, bar: Boolean, includeContactRequest: Boolean): Notification {
        // A bar is a row stretched across the top of the page; otherwise the parts stack
        // vertically in the middle of the screen.
        val contents = if (bar) HorizontalLayout() else VerticalLayout()
        contents.setPadding(false)
        if (!bar) {
            contents.setSpacing(false)
        }
        Span(Intl.format(caption)).apply {
            element.style["font-weight"] = "bolder"
        }.let {
            val captionDiv = Div(it)
            contents.add(captionDiv)
            // The caption takes up the spare width, so in a bar the description and close button
            // are pushed to the right end.
            contents.setFlexGrow(1.0, captionDiv)
        }
        // A null, empty or whitespace-only description adds nothing.
        if (!description.isNullOrBlank()) {
            Span(Intl.format(description)).let {
                contents.add(Div(it))
            }
        }
        if (includeContactRequest) {
            // The configured support address fills the first placeholder twice, as link target and
            // link text; the description goes into the mail subject after escapeHtml.
            contents.add(
                Div(
                    Span(Intl.format("Please contact ")),
                    HtmlText(Intl.format(
                        "<a href=\"mailto:%1\$s?subject=Internal error: %2\$s\">%1\$s</a>",
                        Configs.get("melrelix.support.email") as String, escapeHtml(description)
                    ))
                )
            )
        }
        val notification = Notification(contents).apply {
            val theme = when (type) {
                Type.INFO -> "bc-info"
                Type.WARNING -> "bc-warning"
                Type.ERROR -> "bc-error"
            }
            addThemeName(theme)
            position = if (bar) Notification.Position.TOP_STRETCH else Notification.Position.MIDDLE
            // A duration of 0 keeps the notification open until something closes it.
            duration = if (includeContactRequest || type == Type.ERROR) 0 else DURATION
        }
        // Only notifications that never time out need a way to be dismissed; for example, any
        // error gets duration 0 and therefore this button.
        if (notification.duration == 0) {
            Button(
                Icon("lumo", "cross")
            ).apply {
                addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE)
                // The button shows only an icon, so the label gives it accessible text.
                element.setAttribute("aria-label", Intl.format("Close"))
                addClickListener { notification.close() }
            }.let {
                contents.add(it)
            }
        }
        if (type == Type.ERROR) {
            // Full-page overlay: a click anywhere dismisses the error notification
            Div().apply {
                with(style) {
                    set("position", "absolute")
                    set("top", "0")
                    set("left", "0")
                    set("width", "100%")
                    set("height", "100%")
                }
                addClickListener {
                    // Removes the overlay and closes the notification; the isOpened check skips a
                    // notification that is already closed.
                    UI.getCurrent()?.let { ui ->
                        ui.access {
                            ui.remove(this)
                            if (notification.isOpened) {
                                notification.close()
                            }
                        }
                    }
                }
            }.let { overlay ->
                notification.addOpenedChangeListener {
                    // The list is updated on both open and close, so an error closed by its
                    // button, the overlay or closeAll leaves the list. The overlay is detached on
                    // every close.
                    if (it.isOpened) {
                        notifications.add(notification)
                    } else {
                        notifications.remove(notification)
                        UI.getCurrent()?.access {
                            overlay.element.removeFromParent()
                        }
                    }
                }
                // With no current UI, no overlay is attached, and closing the notification then
                // has nothing to remove.
                UI.getCurrent()?.let { ui ->
                    ui.access {
                        ui.add(overlay)
                    }
                }
            }
        }
        // Opening comes last, so the listener registered above already sees the open event and
        // adds errors to the list.
        return notification.apply {
            open()
        }
    }

    /**
     * Null stays null. The ampersand is replaced first, so the entities added afterwards are not
     * escaped again. For example, "a<b" becomes "a&lt;b".
     */
    private fun escapeHtml(text: String?): String? = text
        ?.replace("&", "&amp;")
        ?.replace("<", "&lt;")
        ?.replace(">", "&gt;")
        ?.replace("\"", "&quot;")
        ?.replace("'", "&#39;")

    fun closeAll() {
        // Works on a copy, because each close fires the listener that removes the entry from the
        // list. Only the current UI's notifications are closed.
        val ui = UI.getCurrent()
        // A synchronized list must be locked by hand while it is iterated, so the filtered copy is
        // built inside the lock. If no UI is current, ui is null and only notifications attached
        // to no UI match.
        synchronized(notifications) { notifications.filter { it.ui.orElse(null) == ui } }.forEach {
            access(it) {
                it.close()
            }
        }
    }
}
