package com.melrelix.web.util

import com.vaadin.flow.server.SessionDestroyEvent
import com.vaadin.flow.server.SessionDestroyListener
import com.vaadin.flow.server.SessionInitEvent
import com.vaadin.flow.server.SessionInitListener
import com.vaadin.flow.server.VaadinService
import java.io.Serializable
import java.util.concurrent.Semaphore

@Suppress("unused")
object VaadinUtils {

    fun init(service: VaadinService) {

        @Suppress("unused")
        service.addSessionInitListener(object : SessionInitListener, Serializable {
            // Keyed by the underlying HTTP session id. Each session starts with a single-permit
            // semaphore, so only one holder runs at a time, and an empty command queue.
            override fun sessionInit(event: SessionInitEvent) = event.session.session.id.let { sessionId ->
                semaphores[sessionId] = Semaphore(1)
                commands[sessionId] = ArrayDeque()
            }
        })

        @Suppress("unused")
        service.addSessionDestroyListener(object : SessionDestroyListener, Serializable {
            // Both entries are dropped so per-session state does not outlive the session.
            override fun sessionDestroy(event: SessionDestroyEvent) {
                event.session.session.id.let { sessionId ->
                    semaphores.remove(sessionId)
                    commands.remove(sessionId)
                }
            }
        })
    }
}
