package com.melrelix.web.window

import com.melrelix.core.Program
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ValueList
import com.melrelix.web.component.Window
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.html.Anchor
import com.vaadin.flow.component.html.AnchorTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span

class AboutWindow : Window(Intl.format("About"), true) {

    private val content = Div()
    /**
     * Built once per window as a field, then appended after the three rows of the details list.
     */
    private val copyrightNotice = Div().also {
        it.addClassName("bc-copyright")
        it.add(Program.getCopyright())
    }
    private val tabs = TabsPanel()

    init {
        addContent(content)
        content.add(tabs)
        addDetailsTab()
        addCreditsTab()
    }

    private fun addDetailsTab() {
        val details = ValueList().also {
            it.addRow(Program.getName(), Program.getVersion().toString())
            // Name, architecture and version are joined with single spaces.
            it.addRow("OS", "${Program.getOsName()} ${Program.getOsArch()} ${Program.getOsVersion()}")
            it.addRow("Java", "${System.getProperty("java.version")} ${System.getProperty("java.vendor")}")
            it.add(copyrightNotice)
        }

        tabs.addTab(details, Intl.format("MelreLix"), Icon.TONBO)
    }

    private fun addCreditsTab() {
        val credits = ValueList().also {
            // Rows follow the order getCredits returns; an empty list still adds the Credits tab,
            // with no rows.
            Program.getCredits().forEach { credit ->
                val name = if (credit.nameURL.isNullOrBlank()) {
                    Span(credit.name)
                } else {
                    Anchor(credit.nameURL, credit.name, AnchorTarget.BLANK)
                }

                // A bundled license text takes precedence over an external license URL
                val license = if (credit.licenseText?.isNotBlank() == true) {
                    "docs/" + credit.licenseText
                } else {
                    credit.licenseURL
                }.let { url ->
                    if (url.isNullOrBlank()) {
                        Span(credit.license)
                    } else {
                        Anchor(url, credit.license, AnchorTarget.BLANK)
                    }
                }

                it.addRow(name, license)
            }
        }

        tabs.addTab(credits, Intl.format("Credits"), Icon.SHOUT)
    }

}
