/*
 * Shows one job's inactive statuses as Vaadin grid rows and pages older history in from the server
 * on request. Setting jobName clears the rows and loads the first page. addStatus adds one status,
 * skipping start timestamps already shown, and can switch the job first. loadStatusHistory sends
 * each consolidated status back through addStatus, then shows either a load-more row or a "No
 * history" row. A row click, or a status added with select, is passed to every listener.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.Status
import com.melrelix.core.job.StatusConsolidator
import com.melrelix.messaging.message.JobHistoryQuery
import com.melrelix.web.data.NameData
import com.melrelix.web.data.StatusBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.grid.Grid
import com.vaadin.flow.component.grid.dataview.GridListDataView
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.renderer.ComponentRenderer
import java.util.LinkedHashSet

class JobStatusesField(
        var data: NameData? = null
) : Grid<StatusBean>() {
    companion object {
        private const val HISTORY_PAGE_SIZE = 10

        private val TOOLTIP_CONFIG = Tooltip.TEXT_CONFIG.clone()

        init {
            // Set once in the companion, so every instance shares this tooltip offset.
            TOOLTIP_CONFIG.setOffset(-8, 12)
        }
    }

    val listeners: MutableSet<Listener> = LinkedHashSet()

    /**
     * Start timestamps of shown statuses, used to reject duplicates; cleared whenever the job
     * changes.
     */
    private val statuses: MutableSet<Long> = LinkedHashSet()
    /**
     * Sentinel row with no status; clicking it loads the next page.
     */
    private var loadBean = StatusBean()
    private var itemsView: GridListDataView<StatusBean>? = null

    /**
     * Placeholder row, present only while no status rows are listed.
     */
    private var emptyBean = StatusBean().apply { label = Intl.format("No history") }

    var jobName: Name? = null
        set(value) {
            if (value != field) {
                field = value
                // Resetting this makes the next history load end at the current time rather than
                // at an older status.
                historyStart = Long.MAX_VALUE
                statuses.clear()
                // setItems returns the list view that later adds and removes go through.
                itemsView = setItems(emptyBean)
                if (value != null) {
                    data?.let { data ->
                        jobTimezone =
                                (data.jobs.get(value)?.timeZone ?: Intl.timeZone)
                    }
                    loadStatusHistory()
                }
            }
        }

    /**
     * Oldest status timestamp listed so far; Long.MAX_VALUE means none yet.
     */
    private var historyStart = Long.MAX_VALUE
    private var jobTimezone = Intl.timeZone

    init {
        addClassName("bc-history")
        addColumn(ComponentRenderer { it: StatusBean? ->
            val cell = Div()
            if (it != null) {
                cell.add(it.label)
                val status = it.status
                if (status != null) {
                    val text = ArrayList<String>().run {
                        add(Intl.format(status.timestamp, jobTimezone, true))
                        if (status.runTime > 0L) {
                            add(Intl.format("Runtime: %1\$s",
                                    TimeUtils.formatDuration(status.runTime, true)))
                        }
                        joinToString("<br>")
                    }
                    Tooltip.set(cell, text, TOOLTIP_CONFIG)
                } else if (it == loadBean) {
                    Tooltip.set(cell,
                            Intl.format("Load more history", true),
                            TOOLTIP_CONFIG)
                }
            }
            cell
        })
        setAllRowsVisible(true)
        setClassNameGenerator {
            val status = it.status
            if (status != null) {
                // The result decides the CSS class unless it is UNKNOWN, in which case the state
                // label is used instead.
                if (status.result != Status.Result.UNKNOWN) {
                    "bc-result-${status.result.label.lowercase()}"
                } else {
                    "bc-result-${status.state.label.lowercase()}"
                }
            } else if (it == loadBean) {
                "bc-more"
            } else {
                null
            }
        }
        addItemClickListener {
            var item = it.item
            if (item == loadBean) {
                // The row above the load row is kept, because after loading its next item is the
                // first newly added status; if nothing was added, the load row itself is selected.
                item = itemsView!!.getPreviousItem(loadBean).orElse(item)
                loadStatusHistory()
                item = itemsView!!.getNextItem(item).orElse(item)
            }
            select(item)
            item.status?.let { status ->
                for (listener in listeners) {
                    listener.selected(status, true)
                }
            }
        }
    }

    fun addStatus(status: Status, toEnd: Boolean = false,
            select: Boolean = true): Boolean {
        // Only inactive statuses are listed, and the set add both checks for and records the start
        // timestamp.
        if (status.isInactive && statuses.add(status.startTimestamp)) {
            // Switching job clears the list and loads that job's history before this status is
            // added, unless that history already listed it.
            if (status.name != jobName) {
                this.jobName = status.name
                // The jobName setter has cleared the set and loaded that job's history, so a
                // failed add here means the history already held this status.
                if (!statuses.add(status.startTimestamp)) return false
            }
            if (status.timestamp < historyStart) {
                historyStart = status.timestamp
            }
            itemsView?.let { view ->
                val statusBean = StatusBean(status)
                if (!toEnd) {
                    // Without toEnd a status goes above all rows, keeping newer ones at the top.
                    view.addItemBefore(statusBean, view.getItem(0))
                } else {
                    if (view.contains(loadBean)) {
                        view.addItemBefore(statusBean, loadBean)
                    } else {
                        view.addItem(statusBean)
                    }
                }
                view.removeItem(emptyBean)
                if (select) {
                    select(statusBean)
                    for (listener in listeners) {
                        listener.selected(status, false)
                    }
                }
            }
            return true
        }
        return false
    }

    private fun loadStatusHistory() {
        data?.also { data ->
            var count = HISTORY_PAGE_SIZE
            // The first page ends now; each later page ends at the oldest timestamp listed, and
            // asks for one more status than the page size.
            val endTimestamp = if (historyStart < Long.MAX_VALUE) {
                count++
                historyStart
            } else {
                System.currentTimeMillis()
            }
            val response = data.executeCommand(
                    JobHistoryQuery(jobName, count, endTimestamp), false)
            if (response.result.wasSuccess()) {
                val statuses =
                        StatusConsolidator.consolidate(
                                (response as JobHistoryQuery.Response).statuses)
                var select = true
                // Walked from last to first, with each status placed just above the load row; only
                // the first one actually added is selected.
                val iterator = statuses.listIterator(statuses.size)
                while (iterator.hasPrevious()) {
                    if (addStatus(iterator.previous(), true, select)) {
                        select = false
                    }
                }
                itemsView?.also { view ->
                    // a full page of statuses (before consolidation) means more may be left
                    if (response.statuses.size == count) {
                        view.removeItem(emptyBean)
                        view.addItem(loadBean)
                    } else {
                        view.removeItem(loadBean)
                        // The placeholder returns only when no rows remain at all.
                        if (view.itemCount == 0) {
                            view.addItem(emptyBean)
                        }
                    }
                }
            }
        }
    }

    /**
     * fromClient is true for grid clicks and false for statuses added in code.
     */
    fun interface Listener {
        fun selected(status: Status, fromClient: Boolean)
    }
}
