/*
 * Holds any number of components side by side by nesting further SplitPanels in the secondary
 * slot. New components fill the primary slot, then the secondary slot, then push the current
 * secondary into a new nested panel and even out all splitters. When a drag ends, the two sides
 * are measured in the browser, the result is stored as a percentage, and state-change listeners
 * are notified.
 */
package com.melrelix.web.component

import com.melrelix.web.util.StateChangeListener
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.ComponentEventListener
import com.vaadin.flow.component.splitlayout.SplitLayout
import com.vaadin.flow.function.SerializableConsumer
import elemental.json.JsonValue

class SplitPanel : SplitLayout(), ComponentEventListener<SplitLayout.SplitterDragendEvent<SplitLayout>> {

	/**
	 * Chain of nested panels starting with this one. Each later panel sits in the secondary slot
	 * of the one before it.
	 */
	var panels = mutableListOf(this)
	var components = mutableListOf<Component>()
	private var position = 0.5
	val listeners = StateChangeListener(this)

	init {
		setSizeFull()
		addSplitterDragendListener(this)
	}

	fun add(component: Component, hideOverflow: Boolean = true) {
		if (hideOverflow)
			component.element.style["overflow"] = "hidden"
		components.add(component)
		val panel = panels.last()
		when {
			panel.primaryComponent == null -> {
				panel.addToPrimary(component)
			}
			panel.secondaryComponent == null -> {
				panel.addToSecondary(component)
			}
			else -> {
				// Example: with A|B full, B moves into the new panel's primary slot and C goes
				// into its secondary slot, giving A|(B|C).
				val newPanel = SplitPanel()
				newPanel.setSizeFull()
				newPanel.addSplitterDragendListener(this)
				panels.add(newPanel)
				newPanel.addToPrimary(panel.secondaryComponent)
				panel.addToSecondary(newPanel)
				newPanel.addToSecondary(component)
				resetSplitters()
			}
		}
	}

	operator fun get(index: Int): Component {
		// Indexes below the panel count give that panel's primary component, and any larger index
		// gives the last secondary. With A|(B|C), 0→A, 1→B, 2→C.
		return if (index < panels.size)
			panels[index].primaryComponent
		else
			panels.last().secondaryComponent
	}

	fun getSplitterPosition(): Double {
		return position
	}

	override fun setSplitterPosition(position: Double) {
		// Positions are percentages, so they are clamped to 0–100.
		this.position = position.coerceIn(0.0, 100.0)
		super.setSplitterPosition(this.position)
	}

	fun resetSplitters() {
		(0 until panels.size).forEach { panelIndex ->
			val position = 1.0.div(panels.size + 1.0 - panelIndex) * 100.0
			panels[panelIndex].setSplitterPosition(position)
		}
		listeners.stateChanged()
	}

	override fun onComponentEvent(event: SplitterDragendEvent<SplitLayout>?) {
		val side = if (orientation == Orientation.HORIZONTAL) "Width" else "Height"
		element.executeJs(
			"return $0.client$side + ' ' + $1.client$side;",
			primaryComponent.element,
			secondaryComponent.element
		).then(SerializableConsumer<JsonValue> { result ->
			val text = result.asString()
			val sides = text.split(" ")
			// Example: widths 300 and 100 give 300 / 400 × 100 = 75%.
			setSplitterPosition(sides[0].toDouble().div(sides[0].toDouble() + sides[1].toDouble()) * 100.0)
			listeners.stateChanged()
		})
	}

}
