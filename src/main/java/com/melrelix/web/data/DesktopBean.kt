package com.melrelix.web.data

import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.view.DesktopView
import kotlinx.serialization.Serializable

/**
 * The desktop layout kept in a cookie: the splitter positions and each frame's tabs.
 */
@Serializable
data class DesktopBean(
    val splitters: List<Double> = listOf(),
    val frames: List<PanelsBean> = listOf()
) {
    constructor(view: DesktopView) : this(
        view.panels.panels.map { it.getSplitterPosition() },
        view.panels.components.map { PanelsBean(it as TabsPanel) }
    )
}
