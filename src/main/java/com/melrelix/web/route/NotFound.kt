/*
 * Handles unknown routes as a Vaadin error view for NotFoundException. Inside the UI's access
 * block it navigates to DesktopView when the session holds a connected CommandConnection, or to
 * LoginView otherwise, then passes a message naming the requested path to Notify.error. Whatever
 * the redirect, 404 is reported as the status.
 */
package com.melrelix.web.route

import com.melrelix.messaging.CommandConnection
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.view.DesktopView
import com.melrelix.web.view.LoginView
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.ErrorParameter
import com.vaadin.flow.router.HasErrorParameter
import com.vaadin.flow.router.NotFoundException
import com.vaadin.flow.router.PageTitle

import javax.servlet.http.HttpServletResponse

/**
 * Handle unknown routes.
 *
 * If the user is already logged on (i.e. if we have an active connection) navigate them to the Desktop. Otherwise, navigate them to the login page.
 */
@PageTitle("Not found | MelreLix")
class NotFound : Div(), HasErrorParameter<NotFoundException> {
    init {
        element.style["background"] = "var(--bc-blue)"
    }

    /**
     * The UI is taken from the event, else from the UI this view is attached to, else from the
     * current UI; if none is found, nothing is navigated but 404 is still returned.
     */
    override fun setErrorParameter(event: BeforeEnterEvent?, parameter: ErrorParameter<NotFoundException>?): Int {
        (event?.ui ?: ui.orElse(UI.getCurrent()))?.let { currentUi ->
            currentUi.access {
                // A missing attribute or a null isConnected both compare unequal to true, so they
                // lead to the login view.
                if (currentUi.session.getAttribute(CommandConnection::class.java)?.isConnected == true) {
                    currentUi.navigate(DesktopView::class.java)
                } else {
                    currentUi.navigate(LoginView::class.java)
                }
                event?.location?.let { location ->
                    Notify.error(Intl.format("Could not navigate to %1\$s", location.path))
                }
            }
        }

        return HttpServletResponse.SC_NOT_FOUND
    }
}
