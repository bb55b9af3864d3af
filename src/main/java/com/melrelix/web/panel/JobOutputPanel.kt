/*
 * Shows one job status in a panel: its name, time range, who started it, result and output.
 * `setValue` ignores a repeat of the status already shown. For a plain status it asks the
 * connection for the job's history over the run's time span and consolidates it, so that every
 * trigger is gathered. `setOutput` then fills the output area from an exception message or a job
 * output query, or else shows a note about the status service. Setting `data` refreshes the
 * service status map that both steps consult, so `data` should be set before `setValue`.
 */
package com.melrelix.web.panel

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.Service
import com.melrelix.core.ServiceStatus
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.ConsolidatedStatus
import com.melrelix.core.job.Output
import com.melrelix.core.job.Status
import com.melrelix.core.job.StatusConsolidator
import com.melrelix.core.job.Trigger
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.JobHistoryQuery
import com.melrelix.messaging.message.JobOutputQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.OutputField
import com.melrelix.web.component.ResultField
import com.melrelix.web.component.Text
import com.melrelix.web.component.TextField
import com.melrelix.web.data.NameData
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Label
import dev.mett.vaadin.tooltip.Tooltips
import org.apache.logging.log4j.Logger

class JobOutputPanel: AbstractPanel(Intl.format("Job output"), Icon.JOB_OUTPUT,
		Intl.format("Select a job using the Jobs/Calendars panel.")
), HasName {
	val logger: Logger = LogUtils.getLogger(JobOutputPanel::class.java)

	/**
	 * Last status shown; it backs the duplicate check in `setValue` and supplies `name`.
	 */
	private var status: Status? = null

	override var data: NameData?
		get() = super.data
		set(value) {
			super.data = value
			// A null value keeps the previous service status map.
			if (value != null) {
				this.serviceStatuses = Hazelcast.getServiceStatusMap(value.connection.hazelcast)
			}
		}
	/**
	 * Starts empty, so until data is set every lookup returns null, and the `connected != false`
	 * checks treat the status service as reachable.
	 */
	private var serviceStatuses: Map<Service.Type, ServiceStatus> = mutableMapOf()

	init {
		setId("job-output-panel")
	}

	val content = Div().apply {
		addClassName("bc-panel")
		addClassName("bc-flex-vertical")
		setSizeFull()
		// The div is registered as a layer, and the panel starts on the empty layer until a status
		// arrives.
		addLayer(this)
		showLayer(EMPTY_LAYER)
	}

	var form: FormLayout = FormLayout().apply {
		// A single column at every width from 1em up.
		setResponsiveSteps(FormLayout.ResponsiveStep("1em", 1))
		content.add(this)
	}

	private val nameField = TextField().apply {
		setId("job-output-panel-name")
		setWidthFull()
		setReadOnly(true)
		form.addFormItem(this, Intl.format("Name"))
	}
	private val timeField = TextField().apply {
		setId("job-output-panel-time")
		setWidthFull()
		setReadOnly(true)
		form.addFormItem(this, Intl.format("Time"))
	}
	private val startedByField = TextField().apply {
		setId("job-output-panel-started-by")
		setWidthFull()
		setReadOnly(true)
		form.addFormItem(this, Intl.format("Started by"))
	}
	/**
	 * Its text is whatever `resultField.setValue` returns, so the label always matches the result
	 * shown.
	 */
	private val resultLabel = Label()
	private val resultField = ResultField().apply {
		setId("job-output-panel-result")
		setWidthFull()
		form.addFormItem(this, resultLabel)
	}

	private val outputField = OutputField().apply {
		setId("job-output-panel-output")
		addClassName("bc-flex-fill")
		content.add(this)
	}

	private val statusServiceField = Text()
	/**
	 * This item is shown only when no output object could be built.
	 */
	private val statusServiceItem = form.addFormItem(statusServiceField, "")

	/**
	 * Null clears the panel. A status with the same name and timestamp as the current one returns
	 * early, so nothing is queried again.
	 */
	fun setValue(status: Status?) {
		if (status == null) {
			this.status = null
			showLayer(EMPTY_LAYER)
			return
		} else if (this.status?.let { status.timestamp == it.timestamp && status.name == it.name } == true) {
			return
		} else {
			this.status = status
		}

		// show job info
		val name = status.name
		nameField.setValue("$name")
		val timeZone = Intl.timeZone
		val jobTimeZone = data?.jobs?.get(name)?.timeZone ?: timeZone
		// A plain status only covers one trigger, so the job's history between its start and end
		// timestamps is queried and consolidated. It falls back to the status itself when the
		// status service is not connected, the query fails, or nothing comes back.
		val displayStatus = if (status is ConsolidatedStatus) {
			// already consolidated
			status
		} else {
			// find the full consolidated status with all triggers (with no status service the
			// servers answer from the statuses they keep in memory)
			val serviceStatus: ServiceStatus? = serviceStatuses[Service.Type.STATUS]
			// A missing entry also counts as connected; only an explicit false skips the history
			// query.
			if (serviceStatus?.connected != false) {
				val response = data?.executeCommand(JobHistoryQuery(name,
					status.startTimestamp, status.timestamp
				), false)
				val result = response?.result
				if (result != null && result.wasSuccess()) {
					val statuses = StatusConsolidator.consolidate(
						(response as JobHistoryQuery.Response).statuses
					)
					// the time range can hold statuses of other runs too
					statuses.firstOrNull { it.startTimestamp == status.startTimestamp } ?: status
				}
				else {
					// A failed or missing response falls back to the status passed in.
					Localise.logWarn(logger, "Unexpected error - %1\$s", "${response?.result}")
					status
				}
			} else {
				status
			}
		}
		val runTime = displayStatus.runTime
		val startTime = displayStatus.startTimestamp
		val endTime = displayStatus.timestamp
		// With a positive runtime a range is shown. The start drops its date when it falls on the
		// same day as the end in the viewer's time zone.
		if (runTime > 0) {
			val startText = if (TimeUtils.isSameDay(startTime, endTime, timeZone)) {
				TimeUtils.formatTime(startTime, timeZone)
			} else {
				TimeUtils.format(startTime, timeZone)
			}
			val endText = TimeUtils.format(endTime, timeZone)
			timeField.setValue(Intl.format("%1\$s to %2\$s", startText, endText))
			val timeLabels = mutableListOf<String>()
			timeLabels.add(Intl.format("%1\$s - %2\$s",
				TimeUtils.format(startTime, jobTimeZone, true),
				TimeUtils.format(endTime, jobTimeZone, true)
			))
			timeLabels.add(Intl.format("Runtime: %1\$s", TimeUtils.formatDuration(runTime, true)))
			// The tooltip has two lines: the range in the job's own time zone, then the runtime.
			Tooltips.getCurrent().setTooltip(timeField, timeLabels.joinToString("<br>"))

		} else {
			// A zero or negative runtime shows only the start time.
			timeField.setValue(TimeUtils.format(startTime, timeZone))
			Tooltip.set(timeField, TimeUtils.format(startTime, jobTimeZone, true))
		}

		val triggers = when (displayStatus) {
			// consolidated statuses can have multiple triggers
			is ConsolidatedStatus -> displayStatus.triggers
			else -> {
				val value = mutableListOf<Trigger>()
				// A plain status contributes at most one trigger.
				if (displayStatus.hasTrigger()) value.add(displayStatus.trigger)
				value
			}
		}
		// The last trigger feeds the result, while the first trigger names who started the run.
		resultLabel.setText(resultField.setValue(displayStatus, if (triggers.isNotEmpty()) triggers.last() else null))
		if (triggers.isNotEmpty()) startedByField.setValue(triggers.first().getText())
		else startedByField.clear()
		// The original status is passed, not the consolidated one, so the output query uses its
		// own name and timestamp.
		setOutput(status)
		showLayer(CONTENT_LAYER)
	}
	/**
	 * Output comes from one of three sources, in this order: an exception message, a job output
	 * query, or an empty output when the status has none. If none of these applies, the status
	 * service note is shown instead.
	 */
	private fun setOutput(status: Status) {
		var output: Output? = null
		// for an exception, use the message lines after the first as the output
		if (status.result == Status.Result.EXCEPTION && status.message?.isNotBlank() == true) {
			val lines = status.message.split("\n").toMutableList()
			// The first line is dropped, so a one-line message leaves nothing and falls through to
			// the query.
			lines.removeFirstOrNull()
			if (lines.isNotEmpty()) output = Output(lines, listOf(), false)
		}
		val serviceStatus = serviceStatuses[Service.Type.STATUS]
		if (output == null) {
			if (serviceStatus?.connected != false) {
				if (status.hasOutput()) {
					val response = data?.executeCommand(
						JobOutputQuery(status.name, status.timestamp),
						false, true
					)
					// A null response, when no data is set, leaves output null.
					if (response != null) {
						// A failed query shows its message as a one-line output.
						output = if (response.result.wasSuccess()) {
							(response as JobOutputQuery.Response).output
						} else Output.Builder().addLine(response.result.message).build()
					}
				} else {
					// An empty output hides the output field.
					output = Output.Builder().build()
				}
			} else {
				// Cleared first so that notes don't pile up over repeated calls.
				statusServiceField.clear()
				statusServiceField.addLine("","bc-space-m")
				if (serviceStatus != null) {
					if (!serviceStatus.connected) {
						// With a blank message only the short "not connected" line is shown.
						if (serviceStatus.message?.isNotBlank() == true) {
							statusServiceField.addLine(Intl.format("Cannot connect to <a href=\"https://docs.example/server/service/status/%1\$s.html\" target=\"_bc_docs\">%1\$s</a> status service",
								serviceStatus.name)
							)
							statusServiceField.addLine("", "bc-space-s")
							statusServiceField.addLine(serviceStatus.message, "bc-smaller")
						} else {
							statusServiceField.addLine(Intl.format("%1\$s status service not connected",
								serviceStatus.name)
							)
						}
					}
				} else {
					statusServiceField.addLine(Intl.format("Configure a status service to see job output"))
					statusServiceField.addLine("", "bc-space-s")
					statusServiceField.addLine(Intl.format("To configure a JDBC service see <a href=\"%1\$s\" target=\"_bc_docs\">%1\$s</a>",
						"https://docs.example/server/service/status/JDBC.html"),
						"bc-smaller"
					)
				}
			}
		}
		if (output != null) {
			val isEmpty = output.isEmpty()
			// An empty output leaves the field's previous value but hides it.
			if (!isEmpty) outputField.setValue(output)
			outputField.setVisible(!isEmpty)
			statusServiceItem.setVisible(false)
		} else {
			outputField.setVisible(false)
			statusServiceItem.setVisible(true)
		}
	}

	override fun setVisible(visible: Boolean) {
		super.setVisible(visible)
		// Showing the panel reselects the current job's name in the data.
		if (visible) name?.let { data?.select(it) }
	}

	override val name: Name? get() = status?.name
}
