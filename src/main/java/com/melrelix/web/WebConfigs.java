/*
 * Declares the web module's configuration keys as public string constants, each annotated with its
 * value type, default and allowed range. The annotations carry all of that metadata; the strings
 * are only the key names. init passes the whole class to Configs.addConfigs, so the keys are
 * registered in one call rather than one by one.
 */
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
     * Marked hidden, and unlike the other boolean keys it states no default of its own.
     */
    @BooleanConfig.Annotation(hidden = true)
    public static final String EARLY_ACCESS = "melrelix.web.early.access";

    @BooleanConfig.Annotation(defaultValue = false)
    public static final String FLAT = "melrelix.web.flat";

    @BooleanConfig.Annotation(defaultValue = true)
    public static final String FOCUS = "melrelix.web.focus";

    /**
     * The sizes and spacings below are doubles floored at 0, so zero is accepted but negative
     * values are not.
     */
    @DoubleConfig.Annotation(defaultValue = 7.5, minValue = 0)
    public static final String JOB_FLOW_ARROW_SIZE = "melrelix.web.job.flow.arrow.size";

    @DoubleConfig.Annotation(defaultValue = 10, minValue = 0)
    public static final String JOB_FLOW_EDGE_RADIUS = "melrelix.web.job.flow.edge.radius";

    /**
     * The regex admits exactly the four lowercase words down, up, left and right, and the default
     * is down.
     */
    @StringConfig.Annotation(defaultValue = "down", regex = "(down|up|left|right)")
    public static final String JOB_FLOW_LAYOUT_DIRECTION = "melrelix.web.job.flow.direction";

    /**
     * Both runtime bounds use millisecond as the smallest unit and need at least 1 of it. The
     * annotations do not relate the minimum to the maximum.
     */
    @PeriodConfig.Annotation(defaultValue = "10 seconds", minUnit = Period.Unit.MILLISECOND, minValue = 1)
    public static final String JOB_FLOW_RUNTIME_MIN = "melrelix.web.job.flow.runtime.min";

    @PeriodConfig.Annotation(defaultValue = "10 minutes", minUnit = Period.Unit.MILLISECOND, minValue = 1)
    public static final String JOB_FLOW_RUNTIME_MAX = "melrelix.web.job.flow.runtime.max";

    /**
     * Unlike most numeric keys here, this one declares no minimum or maximum.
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
     * From here on most keys drop the web segment of the prefix, even though they are declared in
     * this class.
     */
    @BooleanConfig.Annotation(defaultValue = false)
    public static final String CHECK_HOSTS_EXIST = "melrelix.check.hosts.exist";

    /**
     * A minimum of 1 rules out zero attempts.
     */
    @IntegerConfig.Annotation(defaultValue = 3, minValue = 1)
    public static final String CONNECTION_UNLOCK_ATTEMPTS = "melrelix.connection.unlock.attempts";

    @BooleanConfig.Annotation(defaultValue = true)
    public static final String DESKTOP_HOME_SELECT = "melrelix.desktop.home.select";

    @BooleanConfig.Annotation(defaultValue = false)
    public static final String ECHO = "melrelix.echo";

    /**
     * Declared with no default value.
     */
    @StringConfig.Annotation
    public static final String ENVIRONMENT_THEME = "melrelix.environment.theme";

    /**
     * The default is a template with placeholders in double braces. The per-user variant below
     * adds a job.user directory level, giving dir.tmp, then user, then name.log.
     */
    @StringConfig.Annotation(defaultValue = "{{dir.tmp}}/{{job.name}}.log")
    public static final String FILE_LOG = "melrelix.file.log";

    @StringConfig.Annotation(defaultValue = "{{dir.tmp}}/{{job.user}}/{{job.name}}.log")
    public static final String FILE_LOG_USER = "melrelix.file.log.user";

    /**
     * Days before the licence expires that users are warned; 0 turns the warning off.
     */
    @IntegerConfig.Annotation(defaultValue = 30, minValue = 0)
    public static final String LICENSE_EXPIRY_WARNING = "melrelix.license.expiry.warning";

    /**
     * Integers bounded to 0 through 100, with defaults of 25 and 60 for the second split.
     */
    @IntegerConfig.Annotation(defaultValue = 25, minValue = 0, maxValue = 100)
    public static final String PANEL_SPLIT_1 = "melrelix.web.panel.split.1";

    @IntegerConfig.Annotation(defaultValue = 60, minValue = 0, maxValue = 100)
    public static final String PANEL_SPLIT_2 = "melrelix.web.panel.split.2";

    /**
     * The role whose users are told of updates; blank tells no one.
     */
    @StringConfig.Annotation(defaultValue = "admin")
    public static final String UPDATES_NOTIFY = "melrelix.updates.notify";

    @BooleanConfig.Annotation(defaultValue = false)
    public static final String UPDATES_LATEST = "melrelix.updates.latest";

    /**
     * Registers every annotated constant above in one step by handing over the class object.
     */
    public static void init() {
        Configs.addConfigs(WebConfigs.class);
    }
}
