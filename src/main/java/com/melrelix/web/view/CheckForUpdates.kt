/*
 * Shows an update notice in the view's terminal for users holding the configured notify role, once
 * per build string. The build last handled is kept per user as JSON in the Hazelcast user cache.
 */
package com.melrelix.web.view

import com.melrelix.cli.CommandOutput
import com.melrelix.core.Configs
import com.melrelix.core.Updates
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Hazelcast
import com.melrelix.web.util.access
import org.json.JSONObject

private class CheckForUpdates (
    private val connection: CommandConnection,
    private val view: DesktopView
) : Function0<Unit> {
    override operator fun invoke()
    {
        val user = connection.user
        val notifyUserRole = Configs.get("melrelix.updates.notify") as String
        // A blank role setting turns the notice off for every user.
        if (user == null || notifyUserRole.isBlank() || !user.hasUserRole(notifyUserRole)) return
        val userCache = Hazelcast.getUserCache(connection.hazelcast)
        val userData = JSONObject((userCache.get(user.name) as String?) ?: "{}")
        val notifiedVersion = userData.optString("latestVersion", "")
        val updates = Updates(connection)
        val notifyLatest = Configs.get("melrelix.updates.latest") as Boolean
        // The "latest" setting picks whether to compare against the newest build or the newest
        // licensed one.
        val latestVersion = if (notifyLatest)
            updates.latest.getBuildString()
        else
            updates.latestLicensed.getBuildString()
        if (notifiedVersion == latestVersion) return
        if (notifyLatest && !updates.isLatest() || !notifyLatest && !updates.isLatestLicensed())
            view.access {
                val message = CommandOutput(updates.getMessage(true))
                message.addStyle("bc-callout")
                view.terminalPanel.commandOutput(message)
                view.tabsPanels.select(view.terminalPanel, false)
            }
        // Stored even when already up to date, so later calls return early until the chosen build
        // string changes.
        userData.put("latestVersion", latestVersion)
        userCache.put(user.name, userData.toString())
    }
}
