/*
 * Configures the Vaadin application shell and sets up the service when it starts. The class
 * annotations give every page its viewport, title, full-window body size and meta tags, and enable
 * server push. The companion's initializer runs once when the class loads, before any instance
 * exists. It loads the web configuration and logs program, OS, Java and process details.
 * serviceInit is then called when the Vaadin service starts: it passes the service to VaadinUtils,
 * marks pages for unrouted paths with status 404, and starts the ConnectionManager.
 */
package com.melrelix.web

import com.melrelix.core.Configs
import com.melrelix.core.LogUtils
import com.melrelix.core.Program
import com.melrelix.web.util.ConnectionManager
import com.melrelix.web.util.VaadinUtils
import com.vaadin.flow.component.page.AppShellConfigurator
import com.vaadin.flow.component.page.BodySize
import com.vaadin.flow.component.page.Meta
import com.vaadin.flow.component.page.Push
import com.vaadin.flow.component.page.Viewport
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.RouteConfiguration
import com.vaadin.flow.server.ServiceInitEvent
import com.vaadin.flow.server.VaadinServiceInitListener
import javax.servlet.http.HttpServletResponse

/**
 * AppShell contains application-wide configuration values.
 */
@Viewport("width=device-width, initial-scale=1")
@PageTitle("MelreLix")
@BodySize(height = "100vh", width = "100vw")
@Meta.Container(
    Meta(name = "author", content = "Example Software"),
    Meta(name = "copyright", content = "Example Software Pty Ltd and related entities"),
)
/**
 * Server push lets the server send UI changes to the browser without waiting for a request from
 * it.
 */
@Push
class AppShell : AppShellConfigurator, VaadinServiceInitListener {
    override fun serviceInit(event: ServiceInitEvent?) {
        // If the event or its source is null, VaadinUtils is not initialised and nothing fails
        // here.
        event?.source?.let { VaadinUtils.init(it) }
        // The page of a path that no view is routed to answers 404, the status of the not-found
        // view (NotFound) that it opens.
        event?.addIndexHtmlRequestListener { page ->
            if (RouteConfiguration.forApplicationScope().getRoute(page.vaadinRequest.pathInfo?.trimStart('/') ?: "").isEmpty)
                page.vaadinResponse.setStatus(HttpServletResponse.SC_NOT_FOUND)
        }
        // The servers are connected to before the first user logs in.
        ConnectionManager.start()
    }

    companion object {
        /**
         * Runs before serviceInit and before any view, so configuration is in place when they need
         * it.
         */
        init {
            // Load base configuration first
            WebConfigs.init()

            LogUtils.getLogger(AppShell::class.java).let {
                LogUtils.consolePrint(it, "${Program.getName()} ${Program.getVersion()}")
                LogUtils.consolePrint(it, Program.getCopyright())
                LogUtils.consolePrint(it, "OS: ${Program.getOsName()} ${Program.getOsVersion()} ${Program.getOsArch()}")
                LogUtils.consolePrint(it, "Java: ${Program.getJavaVersion()} ${Program.getJavaVendor()}")
                LogUtils.consolePrint(it, "Process ID: ${Program.posix.getpid()}")
                LogUtils.consolePrintConfigURL(it)
                // The service line is printed only when a configuration service is present.
                if (Configs.hasService()) {
                    LogUtils.consolePrint(it, "Configuration service: ${Configs.getService().getServiceDescription()}")
                }
            }
        }
    }
}
