/*
 * Shows usage against limits for the user and the server in separate tabs, fetched over the
 * command connection while the window is built. getLimits sends a LimitQuery. On failure it shows
 * an error notification and returns null, so addLimitsTab skips that tab. Otherwise it lists
 * calendars, jobs and daily executions, each count paired with its maximum and rendered as HTML by
 * Limit.formatHtml.
 */
package com.melrelix.web.window

import com.melrelix.core.Limit
import com.melrelix.core.StringUtils
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.message.LimitQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ValueList
import com.melrelix.web.component.Window
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Html

class LimitsWindow(private val connection: CommandConnection) : Window(Intl.format("Limits"), true) {

    private val content = TabsPanel()

    init {
        addContent(content)
        addLimitsTab(LimitQuery.Type.USER, Icon.USER)
        addLimitsTab(LimitQuery.Type.SERVER, Icon.SERVER)
    }

    private fun addLimitsTab(type: LimitQuery.Type, icon: Icon) {
        val details = getLimits(type) ?: return
        content.addTab(details, Intl.format(StringUtils.capitalise(type.name)), icon)
    }

    private fun getLimits(type: LimitQuery.Type): Component? {
        // The cast throws ClassCastException if the reply is another message type.
        val response = connection.sendReceive(LimitQuery(type)) as LimitQuery.Response
        if (!response.result.wasSuccess()) {
            Notify.error(Intl.format("Could not get %1\$s limits", type.name.lowercase()), response.result.message)
            return null
        }
        val limit = response.limit ?: return null
        return ValueList().also { content ->
            if (type == LimitQuery.Type.USER) {
                content.addRow(Intl.format("Username"), connection.getUser().name)
            }
            content.addRow(Intl.format("Calendars"), Html(Limit.formatHtml(limit.calendars, limit.maxCalendars)))
            content.addRow(Intl.format("Jobs"), Html(Limit.formatHtml(limit.jobs, limit.maxJobs)))
            content.addRow(Intl.format("Jobs/day"), Html(Limit.formatHtml(limit.executions, limit.maxExecutions)))
            // The reset time of the daily job count appears only when hasLimits() returns true.
            if (limit.hasLimits()) {
                // executionsEpoch is read as milliseconds since 1970, shown in the user's time zone.
                val resetDate = Intl.format(limit.executionsEpoch)
                content.addRow(Intl.format("Jobs/day resets"), resetDate)
            }
        }
    }

}
