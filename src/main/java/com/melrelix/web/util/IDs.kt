/*
 * Holds shared string constants, each the lowercase, hyphen-separated spelling of its own name, so
 * code referring to the same element can use one name instead of repeating the literal. Most are
 * grouped under a panel or view prefix, and sub-element constants extend the parent value with a
 * further hyphenated suffix.
 */
package com.melrelix.web.util

/**
 * Being const val, these are inlined into callers at compile time, so a changed value only takes
 * effect in code that is recompiled.
 */
object IDs {
	/**
	 * All values here are currently distinct; reusing one for a new constant would make two names
	 * stand for the same string.
	 */
	const val CALENDAR_PANEL = "calendar-panel"
	const val DESKTOP_VIEW ="desktop-view"
	const val DESKTOP_VIEW_MENU_BAR = "desktop-view-menu-bar"
	const val EXPLORER_PANEL = "explorer-panel"
	const val EXPLORER_PANEL_NAME_TREE = "explorer-panel-name-tree"
	const val EXPLORER_PANEL_ACTIONS = "explorer-panel-actions"
	const val JOB_FLOW_PANEL = "job-flow-panel"
	const val JOB_FLOW_PANEL_ACTIONS = "job-flow-panel-actions"
	const val JOB_HISTORY_PANEL = "job-history-panel"
	const val JOB_OUTPUT_PANEL = "job-output-panel"
	const val JOB_OUTPUT_PANEL_NAME = "job-output-panel-name"
	const val JOB_OUTPUT_PANEL_TIME = "job-output-panel-time"
	const val JOB_OUTPUT_PANEL_STARTED_BY = "job-output-panel-started-by"
	const val JOB_OUTPUT_PANEL_RESULT = "job-output-panel-result"
	const val JOB_OUTPUT_PANEL_OUTPUT = "job-output-panel-output"
	const val JOB_PANEL = "job-panel"
	const val JOB_PANEL_ACCESS = "job-panel-access"
	const val JOB_PANEL_CALENDAR = "job-panel-calendar"
	const val JOB_PANEL_COMMAND = "job-panel-command"
	const val JOB_PANEL_CONFIRM = "job-panel-confirm"
	const val JOB_PANEL_CONTENT = "job-panel-content"
	const val JOB_PANEL_DELAY = "job-panel-delay"
	const val JOB_PANEL_DESCRIPTION = "job-panel-description"
	const val JOB_PANEL_EMAIL = "job-panel-email"
	const val JOB_PANEL_EVENTS = "job-panel-events"
	const val JOB_PANEL_HISTORY = "job-panel-history"
	const val JOB_PANEL_IMAGE = "job-panel-image"
	const val JOB_PANEL_INPUT = "job-panel-input"
	const val JOB_PANEL_MESSAGE = "job-panel-message"
	const val JOB_PANEL_METHOD = "job-panel-method"
	const val JOB_PANEL_MODE = "job-panel-mode"
	const val JOB_PANEL_NAME = "job-panel-name"
	const val JOB_PANEL_OUTPUT = "job-panel-output"
	const val JOB_PANEL_PROPERTIES = "job-panel-properties"
	const val JOB_PANEL_SCHEDULES = "job-panel-schedules"
	const val JOB_PANEL_SQL = "job-panel-sql"
	const val JOB_PANEL_STATE = "job-panel-state"
	const val JOB_PANEL_START = "job-panel-start"
	const val JOB_PANEL_STOP = "job-panel-stop"
	/**
	 * JOB_PANEL_START_STOP has its own value and is not a join of JOB_PANEL_START and
	 * JOB_PANEL_STOP, so the three strings stay distinguishable.
	 */
	const val JOB_PANEL_START_STOP = "job-panel-start-stop"
	const val JOB_PANEL_SUBJECT = "job-panel-subject"
	const val JOB_PANEL_TIME_ZONE = "job-panel-time-zone"
	const val JOB_PANEL_TYPE = "job-panel-type"
	const val JOB_PANEL_USER_HOST = "job-panel-user-host"
	const val JOB_PANEL_URL = "job-panel-url"
	const val JOB_PANEL_URI = "job-panel-uri"
	const val LOGIN_VIEW = "login-view"
	const val LOGIN_VIEW_USERNAME = "login-view-username"
	const val LOGIN_VIEW_PASSWORD = "login-view-password"
	const val PROPERTIES_PANEL = "properties-panel"
	/**
	 * These three field constants carry no panel prefix, unlike the entries around them.
	 */
	const val EVENT_FIELD = "event-field"
	const val PROPERTY_FIELD = "property-field"
	const val SCHEDULE_FIELD = "schedule-field"
	const val TERMINAL_PANEL = "terminal-panel"
	const val TERMINAL_PANEL_INPUT = "terminal-panel-input"
	const val TERMINAL_PANEL_OUTPUT = "terminal-panel-output"
}
