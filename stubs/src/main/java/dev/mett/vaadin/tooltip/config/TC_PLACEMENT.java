// Stand-in for the Tooltips4Vaadin add-on's called members, handing on to Vaadin's own Tooltip.
package dev.mett.vaadin.tooltip.config;

import com.vaadin.flow.component.shared.Tooltip.TooltipPosition;

/**
 * The placements this project asks for, each naming the position of Vaadin's Tooltip that shows it.
 */
public enum TC_PLACEMENT {
    BOTTOM(TooltipPosition.BOTTOM),
    BOTTOM_START(TooltipPosition.BOTTOM_START);

    private final TooltipPosition position;

    TC_PLACEMENT(TooltipPosition position) {
        this.position = position;
    }

    /** The position Vaadin's Tooltip is given for this placement. */
    public TooltipPosition getPosition() {
        return position;
    }
}
