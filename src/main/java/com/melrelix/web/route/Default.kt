/*
 * Serves the root route as a dispatcher: with the session locked, it sends the user to the login
 * view unless a connected CommandConnection exists and no Logout flag is set, and otherwise to the
 * desktop view.
 */
package com.melrelix.web.route

import com.melrelix.messaging.CommandConnection
import com.melrelix.web.route.flag.Logout
import com.melrelix.web.view.DesktopView
import com.melrelix.web.view.LoginView
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route
import com.vaadin.flow.server.Command

@Route("")
@PageTitle("Welcome | MelreLix")
class Default : Div() {

    init {
        this.element.style.set("background", "var(--bc-blue)")

        val ui = UI.getCurrent()
        // The session is locked while this runs, so reading and clearing the attributes happen
        // together.
        ui.access(Command {
            val cmdConn = ui.session.getAttribute(CommandConnection::class.java)
            // A missing connection yields null, which fails the != true test. The Logout flag is
            // cleared before redirecting so it does not outlive this redirect.
            if (cmdConn?.isConnected != true || ui.session.getAttribute(Logout::class.java) != null) {
                ui.session.setAttribute(Logout::class.java, null)
                ui.navigate(LoginView::class.java)
            } else {
                ui.navigate(DesktopView::class.java)
            }
        })
    }
}
