// Stand-in for the Tooltips4Vaadin add-on's called members, handing on to Vaadin's own Tooltip.
package dev.mett.vaadin.tooltip.config;

import java.io.Serializable;

/**
 * The settings of one tooltip. {@link dev.mett.vaadin.tooltip.Tooltips} hands them on to Vaadin's
 * Tooltip: placement becomes its position, the delays its hover/focus and hide delays, the content its
 * text (turned from HTML into plain text when HTML is allowed, as Vaadin's Tooltip shows text only).
 * Vaadin's Tooltip has neither an arrow nor an offset, so those two are kept here but not shown.
 */
public class TooltipConfiguration implements Serializable, Cloneable {

    private String content;
    private TC_PLACEMENT placement;
    private boolean arrow = true;
    private boolean allowHTML;
    private Integer showDelay;
    private Integer hideDelay;
    private int offsetX;
    private int offsetY;

    public TooltipConfiguration() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public TC_PLACEMENT getPlacement() {
        return placement;
    }

    public void setPlacement(TC_PLACEMENT placement) {
        this.placement = placement;
    }

    public boolean isArrow() {
        return arrow;
    }

    public void setArrow(boolean arrow) {
        this.arrow = arrow;
    }

    public boolean isAllowHTML() {
        return allowHTML;
    }

    public void setAllowHTML(boolean allowHTML) {
        this.allowHTML = allowHTML;
    }

    /**
     * @param show milliseconds before the tooltip opens (on hover or focus)
     * @param hide milliseconds before it closes
     */
    public void setDelay(int show, int hide) {
        this.showDelay = show;
        this.hideDelay = hide;
    }

    /** The opening delay in milliseconds, or null when none was set. */
    public Integer getShowDelay() {
        return showDelay;
    }

    /** The closing delay in milliseconds, or null when none was set. */
    public Integer getHideDelay() {
        return hideDelay;
    }

    /** Kept for the callers; Vaadin's Tooltip has no offset to hand it to. */
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    @Override
    public TooltipConfiguration clone() {
        try {
            return (TooltipConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
