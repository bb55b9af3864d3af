// Stand-in for the Tooltips4Vaadin add-on's called members, handing on to Vaadin's own Tooltip.
package dev.mett.vaadin.tooltip;

import java.io.Serializable;
import java.util.regex.Pattern;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.shared.Tooltip;

import dev.mett.vaadin.tooltip.config.TooltipConfiguration;

/**
 * Sets and removes tooltips on components through Vaadin's {@link Tooltip}: one Vaadin Tooltip per
 * component, reused on every later call, so a new text replaces the old one.
 */
public class Tooltips implements Serializable {

    private static final String DATA_KEY = Tooltips.class.getName();
    private static final Pattern BR = Pattern.compile("(?i)<br\\s*/?>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private static final Tooltips INSTANCE = new Tooltips();
    private static volatile TooltipConfiguration defaultConfiguration = new TooltipConfiguration();

    /** All state lives on the components, so one instance serves every UI. */
    public static Tooltips getCurrent() {
        return INSTANCE;
    }

    /**
     * Makes the configuration the base of {@link #setTooltip(Component, String)} and hands its delays
     * on to Vaadin's defaults for all tooltips.
     */
    public static void setDefaultTooltipConfiguration(TooltipConfiguration configuration) {
        defaultConfiguration = configuration.clone();
        if (configuration.getShowDelay() != null) {
            com.vaadin.flow.component.shared.TooltipConfiguration.setDefaultHoverDelay(configuration.getShowDelay());
            com.vaadin.flow.component.shared.TooltipConfiguration.setDefaultFocusDelay(configuration.getShowDelay());
        }
        if (configuration.getHideDelay() != null) {
            com.vaadin.flow.component.shared.TooltipConfiguration.setDefaultHideDelay(configuration.getHideDelay());
        }
    }

    /** Shows the text as the component's tooltip, with the default configuration. */
    public void setTooltip(Component component, String text) {
        TooltipConfiguration configuration = defaultConfiguration.clone();
        configuration.setContent(text);
        setTooltip(component, configuration);
    }

    /** Shows the configuration's content as the component's tooltip, placed and delayed as it says. */
    public void setTooltip(Component component, TooltipConfiguration configuration) {
        Tooltip tooltip = Tooltip.forComponent(component);
        ComponentUtil.setData(component, DATA_KEY, tooltip);
        tooltip.setText(toText(configuration.getContent(), configuration.isAllowHTML()));
        if (configuration.getPlacement() != null) {
            tooltip.setPosition(configuration.getPlacement().getPosition());
        }
        if (configuration.getShowDelay() != null) {
            tooltip.setHoverDelay(configuration.getShowDelay());
            tooltip.setFocusDelay(configuration.getShowDelay());
        }
        if (configuration.getHideDelay() != null) {
            tooltip.setHideDelay(configuration.getHideDelay());
        }
        // A tooltip removed before is turned back to opening on hover and focus.
        tooltip.setManual(false);
    }

    /**
     * Stops the component's tooltip from showing: its text is cleared and it is closed and put in manual
     * mode, so hover and focus no longer open it. Does nothing when no tooltip was set here.
     */
    public void removeTooltip(Component component) {
        Object data = ComponentUtil.getData(component, DATA_KEY);
        if (data instanceof Tooltip) {
            Tooltip tooltip = (Tooltip) data;
            tooltip.setManual(true);
            tooltip.setOpened(false);
            tooltip.setText(null);
        }
    }

    /** Vaadin's Tooltip shows plain text: line breaks become newlines, other tags are dropped. */
    private static String toText(String content, boolean html) {
        if (content == null || !html) {
            return content;
        }
        String text = BR.matcher(content).replaceAll("\n");
        text = TAG.matcher(text).replaceAll("");
        return text.replace("&nbsp;", "\u00a0")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
    }
}
