/*
 * Holds the CSS class names and style values that the web UI applies to components, as
 * compile-time string constants. Most names take the "bc-" prefix and are built by string
 * templates from a base constant, so a change to a base changes every name derived from it. Some
 * constants are not whole class names: two are prefixes that take a suffix, one is a format
 * pattern, and the last group is a CSS property with its values.
 */
package com.melrelix.web.util

object Styles {

    const val ACTION = "bc-action"
    /**
     * Derived names join the base with a hyphen, so this yields "bc-action-default".
     */
    const val ACTION_DEFAULT = "$ACTION-default"
    const val ACTION_DELETE = "$ACTION-delete"
    const val ACTION_ICON = "$ACTION-icon"
    /**
     * Adds a plain "s" to the icon name, giving "bc-action-icons" rather than a hyphenated form.
     */
    const val ACTION_ICONS = "${ACTION_ICON}s"
    const val ACTION_LOCK = "$ACTION-lock"
    const val ACTION_START = "$ACTION-start"
    const val ACTION_STOP = "$ACTION-stop"
    const val ACTION_UNLOCK = "$ACTION-unlock"
    const val ACTIONS = "${ACTION}s"
    const val BUTTON = "bc-button"
    const val CALLOUT = "bc-callout"
    const val CITY = "bc-city"
    const val CLOSED = "bc-closed"
    const val CODE = "bc-code"
    const val COLLAPSED = "bc-collapsed"
    const val COMMAND = "bc-command"
    const val CONT = "bc-cont"
    const val CONTAINER = "bc-container"
    const val CONTENT = "bc-content"
    const val CONTROLS = "bc-controls"
    const val COPYRIGHT = "bc-copyright"
    const val CRON = "bc-cron"
    const val DATE = "bc-date"
    const val DATE_TIME = "bc-date-time"
    /**
     * The suppression keeps DEFAULT public even though the inspection suggests it could be
     * private.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    const val DEFAULT = "bc-default"
    const val DESCRIPTION = "bc-description"
    const val DESKTOP_VIEW = "bc-desktop-view"
    const val DIALOG = "bc-dialog"
    const val DISABLED = "bc-disabled"
    const val EMPTY_LAYER = "bc-empty-layer"
    const val ERROR = "bc-error"
    const val EXPANDED = "bc-expanded"
    const val TARGET_ACTIVE = "bc-target-active"
    const val TARGET_SELECTED = "bc-target-selected"
    const val TRANSPARENT = "bc-transparent"
    const val EVENT = "bc-event"
    const val EVENT_LIST = "${EVENT}-list"
    const val EVENT_STATUS = "${EVENT}-status"
    const val EVENT_TYPE = "$EVENT-type"
    const val EXCEPTION = "bc-exception"
    const val EXPLORER = "bc-explorer"
    const val FIRST = "bc-first"
    const val FLAT = "bc-flat"
    const val FLEX_FILL = "bc-flex-fill"
    const val FLEX_HORIZONTAL = "bc-flex-horizontal"
    const val FLEX_VERTICAL = "bc-flex-vertical"
    const val FLEX_START = "bc-flex-start"
    const val FORM = "bc-form"
    const val GRID = "bc-grid"
    const val GROUP_CONFIRM = "bc-group-confirm"
    const val GROUP_MODE = "bc-group-mode"
    const val HEADER = "bc-header"
    const val HELP = "bc-help"
    const val HELPER_TEXT = "bc-helper-text"
    const val HINT = "bc-hint"
    const val HISTORY = "bc-history"
    const val HOUR = "bc-hour"
    const val ICALENDAR_LIST = "bc-icalendar-list"
    const val ICON = "bc-icon"
    /**
     * A prefix, not a full class: callers append a suffix to form the class, so "bc-indent-" plus
     * "2" gives "bc-indent-2".
     */
    const val INDENT_PREFIX = "bc-indent-"
    const val INPUT = "bc-input"
    const val INPUTS = "${INPUT}s"
    const val JOB_MODE = "bc-job-mode"
    const val JOB_TIME_ZONE = "bc-job-time-zone"
    const val JOB_TYPE = "bc-job-type"
    const val LAST = "bc-last"
    const val LIST = "bc-list"
    const val LIST_ITEM = "$LIST-item"
    const val LOGIN_VIEW = "bc-login-view"
    const val LOGO = "bc-logo"
    const val MAIN = "bc-main"
    const val MENU = "bc-menu"
    const val MESSAGE = "bc-message"
    const val MINUTE = "bc-minute"
    const val MORE = "bc-more"
    const val NAME = "bc-name"
    const val NAME_TREE = "${NAME}-tree"
    const val NAME_WRAPPER = "$NAME-wrapper"
    const val OUTPUT = "bc-output"
    const val PANEL = "bc-panel"
    const val PERIOD = "bc-period"
    const val PERIOD_UNIT = "${PERIOD}-unit"
    const val PERIOD_VALUE = "${PERIOD}-value"
    const val PROPERTIES = "bc-properties"
    const val PROPERTY = "bc-property"
    const val PROPERTY_ACTION = "${PROPERTY}-action"
    const val PROPERTY_LIST = "${PROPERTY}-list"
    const val PROPERTY_SECRET = "${PROPERTY}-secret"
    const val PROPERTY_TYPE = "${PROPERTY}-type"
    const val RESULT = "bc-result"
    /**
     * The backslash escapes the dollar sign, so the constant holds the literal pattern
     * "bc-result-%1$s" with a positional format argument. Formatting it with "ok" gives
     * "bc-result-ok".
     */
    const val RESULT_FORMAT = "$RESULT-%1\$s"
    const val SCHEDULE = "bc-schedule"
    const val SCHEDULE_EDITOR = "${SCHEDULE}-editor"
    const val SCHEDULE_DAYS = "${SCHEDULE}-days"
    const val SCHEDULE_TIME = "${SCHEDULE}-time"
    const val SCHEDULE_TYPE = "${SCHEDULE}-type"
    const val SCHEDULE_LIST = "${SCHEDULE}-list"
    const val SCREEN_LOCK = "bc-screen-lock"
    const val SCROLL_VERTICAL = "bc-scroll-vertical"
    const val SECOND = "bc-second"
    @Suppress("MemberVisibilityCanBePrivate")
    const val SECONDARY = "bc-secondary"
    const val SELECT = "bc-select"
    const val SELECTED = "bc-selected"
    const val SEPARATOR = "bc-separator"
    const val SMALLER = "bc-smaller"
    const val SOLAR = "bc-solar"
    const val SPACE_THIN = "bc-space-thin"
    const val SPACE_EXTRA_SMALL = "bc-space-xs"
    const val SPACE_SMALL = "bc-space-s"
    const val SPACE_MEDIUM = "bc-space-m"
    const val SPACE_LARGE = "bc-space-l"
    const val SPACE_EXTRA_LARGE = "bc-space-xl"
    /**
     * Unlike the other names, this one has no "bc-" prefix and is kept as "fa-spin".
     */
    const val SPIN = "fa-spin"
    /**
     * Like INDENT_PREFIX, this ends in a hyphen and takes a state suffix to form the class name.
     */
    const val STATE_PREFIX = "bc-state-"
    const val TERMINAL = "bc-terminal"
    const val TEXT = "bc-text"
    const val TEXT_AREA = "${TEXT}-area"
    const val TIME = "bc-time"
    const val TITLE = "bc-title"
    const val TREE_ITEM = "bc-tree-item"
    const val UNDO = "bc-undo"
    const val UNSAVED = "bc-unsaved"
    const val UNSET = "bc-unset"
    const val USER_HOST = "bc-user-host"
    const val USER_HOST_HOST = "${USER_HOST}-host"
    const val USER_HOST_USER = "${USER_HOST}-user"
    const val VALUE = "bc-value"
    const val VALUE_LIST = "$VALUE-list"
    const val VALUE_WRAPPER = "$VALUE-wrapper"
    const val WARNING = "bc-warning"
    const val WINDOW = "bc-window"

    /**
     * Z_INDEX is a CSS property name rather than a class, and the two values below are strings so
     * they can be set as that property's value; the screen lock's 199 stacks over the logout
     * layer's 190.
     */
    const val Z_INDEX = "z-index"
    const val Z_INDEX_LOGOUT = "190"
    const val Z_INDEX_SCREEN_LOCK = "199" // Screen lock should be above the log out one

}
