package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.data.NameData
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout

/**
 * An abstract panel with basic layout and layer swapping logic.
 * 
 * Panels have a title and an optional icon.
 * Within each panel, layers can be added to a layer stack,
 * and the shown layer obscures the other layers.
 */
abstract class AbstractPanel(
    val title: String,
    val icon: Icon? = null,
    layerMessage: String? = null
) : Div() {
    /**
     * The init block adds the empty layer first, so it always has index 0. The first layer a
     * subclass adds gets index 1.
     */
    companion object {
        const val EMPTY_LAYER = 0
        const val CONTENT_LAYER = 1
    }

    /**
     * Assigns a NameData instance to the panel.
     */
    open var data : NameData? = null

    // Contains all content layers in the panel
    private val layers = mutableListOf<Component>()
    // The current visible layer
    private var visibleLayer : Component? = null
    // The content div is a container for the layers
    private val content = Div().apply {
        style["display"] = "flex"
        style["flex-direction"] = "column"
        setSizeFull()
    }
    // The layer footer has optional menu or action items (buttons)
    // in a horizontal layout
    private val footer = HorizontalLayout().apply {
        addClassName("bc-panel")
        isVisible = false
    }

    // Make sure that the panel structure has been instantiated
    private val instantiated by lazy {
        addClassName("bc-flex-vertical")
        add(content)
        add(footer)
        true
    }

    init {
        if (!instantiated)
            throw Exception("Unexpected instantiation failure")

        // Create the empty layer
        Div().let {
            it.addClassName("bc-empty-layer")
            it.add(layerMessage ?: "Empty panel")
            addLayer(it)
        }
    }

    /**
     * Adds a layer to the stack, optionally showing it right away.
     */
    fun addLayer(layer: Component, visible: Boolean = true) : Int {
        // Layers are never removed, so an index returned here stays valid.
        val index = layers.size
        layers.add(layer)
        content.add(layer)
        if (visible)
            showLayer(index)
        else
            layer.isVisible = false
        return index
    }
    /**
     * Aligns the footer contents.
     */
    fun justifyFooter(alignment: FlexComponent.JustifyContentMode) {
        footer.setJustifyContentMode(alignment)
    }
    /**
     * Adds a menu item, button or any other component to the
     * footer, making the footer visible unless the empty layer
     * is shown.
     */
    fun addFooterItem(item: Component) {
        footer.add(item)
        // layers[0] is always the empty layer, so the footer stays hidden while it is shown.
        if (!footer.isVisible && visibleLayer != layers[EMPTY_LAYER])
            footer.isVisible = true
    }
    /**
     * Swaps to display the layer at the given index.
     */
    fun showLayer(layer: Int) {
        // An out-of-range index leaves the current layer unchanged.
        if (layer >= 0 && layer < layers.size) {
            // The visible layer is optional
            visibleLayer
                ?.also {
                    // Hide the previous layer first, so only one layer is visible at a time.
                    it.isVisible = false
                }

            visibleLayer = layers[layer]
            visibleLayer?.isVisible = true
        }
        // Hide the footer if there are no menu or action items,
        // or the empty layer is shown
        footer.isVisible = layer > EMPTY_LAYER && footer.children.count() > 0
    }

    /**
     * The visible layer is the content layer if it's not the empty layer.
     */
    fun isContentVisible() : Boolean = visibleLayer != layers[EMPTY_LAYER]
    /**
     * Optional hook for things to do if a panel is selected, for example
     * to focus an input component when the panel is shown.
     */
    open fun focus() {}
}
