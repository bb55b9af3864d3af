/*
 * Shows the user and server licenses in separate tabs, each fetched over the command connection
 * while the window is built. getLicense sends a LicenseQuery and, on failure, shows an error
 * notification and returns null, so addLicenseTab adds no tab for that type. A successful license
 * is turned into a table whose first two cells give each row's name and value. The row named like
 * the localized "Expired" gets an error style, and the "Properties" row becomes a nested list.
 */
package com.melrelix.web.window

import com.melrelix.core.StringUtils
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.message.LicenseQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ValueList
import com.melrelix.web.component.Window
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.Component

class LicensesWindow(private val connection: CommandConnection) : Window(Intl.format("Licenses"), true) {

    private val content = TabsPanel()

    init {
        addContent(content)
        // The user query is sent first, so its tab comes before the server tab when both succeed.
        addLicenseTab(LicenseQuery.Type.USER, Icon.USER)
        addLicenseTab(LicenseQuery.Type.SERVER, Icon.SERVER)
    }

    private fun addLicenseTab(type: LicenseQuery.Type, icon: Icon) {
        val details = getLicense(type) ?: return
        content.addTab(details, Intl.format(StringUtils.capitalise(type.name)), icon)
    }

    private fun getLicense(type: LicenseQuery.Type): Component? {
        // The cast throws ClassCastException if the reply is another message type.
        val response = connection.sendReceive(LicenseQuery(type)) as LicenseQuery.Response
        if (!response.result.wasSuccess()) {
            Notify.error(Intl.format("Could not get %1\$s license", type.name.lowercase()), response.result.message)
            return null
        }
        val license = response.license ?: return null
        // Both sides are lowercased, so the match ignores case: with the translation "Expired", a
        // row named "EXPIRED" matches.
        val expired = Intl.format("Expired").lowercase()
        return ValueList().also { content ->
            for (row in license.toTable().rows) {
                // Each row needs at least two cells holding Strings, or the index or cast throws.
                val name = row[0] as String
                val value = row[1] as String
                when {
                    name.lowercase() == expired -> content.addRow(name, value, "bc-error")
                    // Matched exactly, with no translation or case folding.
                    name == "Properties" -> {
                        // Properties arrive as "key: value" lines separated by escaped newlines
                        val properties = ValueList().also { props ->
                            for (property in value.split("\\n")) {
                                // A line without ": " gives an empty value. With limit 2, later
                                // separators stay in the value, so "a: b: c" gives key "a" and value "b: c".
                                val pair = property.split(": ", limit = 2)
                                props.addRow(pair[0], pair.getOrElse(1) { "" })
                            }
                        }
                        content.addRow(name, properties)
                    }
                    else -> content.addRow(name, value)
                }
            }
        }
    }

}
