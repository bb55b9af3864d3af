package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.router.RouteConfiguration

object PageUtils {
    private var root = "/"
    private var inited = false

    fun init() {
        if (!inited) {
            // The URL arrives later through a callback. Until then root stays "/", and inited
            // stays false, so a repeated call fetches the URL again.
            UI.getCurrent().page.fetchCurrentURL {
                var path = it.path
                // Strips the route the page was opened at. For example, "/app/jobs" with the route
                // "jobs" gives "/app/". The shared root only ever holds the stripped path.
                RouteConfiguration.forApplicationScope().availableRoutes.forEach { r ->
                    if (path.endsWith(r.template)) {
                        path = path.removeSuffix(r.template)
                    }
                }
                root = path
                inited = true
            }
        }
    }

    fun getEffectivePath(path: String) = root + path.trimStart('/')

    /**
     * Names the window after the first path segment, so "/jobs/12" opens in "_bc_jobs" and pages
     * of one section share a tab.
     */
    fun getTarget(path: String) = "_bc_" + (path.trimStart('/').split("/").firstOrNull() ?: "default")

    fun open(path: String) {
        UI.getCurrent().page.open(getEffectivePath(path), getTarget(path))
    }
}
