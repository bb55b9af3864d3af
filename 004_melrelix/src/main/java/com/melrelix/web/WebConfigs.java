package com.melrelix.web;

import com.melrelix.core.Configs;
import com.melrelix.core.Period;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.DoubleConfig;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;

public class WebConfigs {

    /**
     * Marked hidden, and no default is given here.
     */
    @BooleanConfig.Annotation(hidden = true)
    public static final String EARLY_ACCESS = "melrelix.web.early.access";

    @BooleanConfig.Annotation(defaultValue = false)
    public static final String FLAT = "melrelix.web.flat";

    @BooleanConfig.Annotation(defaultValue = true)
    public static final String FOCUS = "melrelix.web.focus";

    /**
     * Sizes and spacings may be zero but not negative.
     */
    @DoubleConfig.Annotation(defaultValue = 7.5, minValue = 0)
    public static final String JOB_FLOW_ARROW_SIZE = "melrelix.web.job.flow.arrow.size";

    @DoubleConfig.Annotation(defaultValue = 10, minValue = 0)
    public static final String JOB_FLOW_EDGE_RADIUS = "melrelix.web.job.flow.edge.radius";

    /**
     * Values are checked against this pattern, which allows only the four layout directions.
     */
    @StringConfig.Annotation(defaultValue = "down", regex = "(down|up|left|right)")
    public static final String JOB_FLOW_LAYOUT_DIRECTION = "melrelix.web.job.flow.direction";

    /**
     * Both runtime bounds need at least one millisecond, so a zero period is rejected. The
     * defaults are 10 seconds here and 10 minutes for the maximum.
     */
    @PeriodConfig.Annotation(defaultValue = "10 seconds", minUnit = Period.Unit.MILLISECOND, minValue = 1)
    public static final String JOB_FLOW_RUNTIME_MIN = "melrelix.web.job.flow.runtime.min";

    @PeriodConfig.Annotation(defaultValue = "10 minutes", minUnit = Period.Unit.MILLISECOND, minValue = 1)
    public static final String JOB_FLOW_RUNTIME_MAX = "melrelix.web.job.flow.runtime.max";

    /**
     * Unlike the sizes and spacings, this key sets no lower bound.
     */
    @IntegerConfig.Annotation(defaultValue = 5)
    public static final String JOB_FLOW_RUNTIME_SCALE = "melrelix.web.job.flow.runtime.scale";

    @DoubleConfig.Annotation(defaultValue = 40, minValue = 0)
    public static final String JOB_FLOW_SPACING_NODE = "melrelix.web.job.flow.spacing.node";

    @DoubleConfig.Annotation(defaultValue = 60, minValue = 0)
    public static final String JOB_FLOW_SPACING_NODE_LAYER = "melrelix.web.job.flow.spacing.node.layer";

    @DoubleConfig.Annotation(defaultValue = 20, minValue = 0)
    public static final String JOB_FLOW_SPACING_EDGE = "melrelix.web.job.flow.spacing.edge";

    @DoubleConfig.Annotation(defaultValue = 20, minValue = 0)
    public static final String JOB_FLOW_SPACING_EDGE_LAYER = "melrelix.web.job.flow.spacing.edge.layer";

    /**
     * Passes this class to Configs so the keys declared here are added.
     */
    public static void init() {
        Configs.addConfigs(WebConfigs.class);
    }
}
