/*
 * Keeps a display label in step with a job status, rebuilding it on every status assignment,
 * including the one in the constructor.
 */
package com.melrelix.web.data

import com.melrelix.core.job.Status
import com.melrelix.web.util.Intl

class StatusBean() {

  constructor(status: Status?) : this() {
    this.status = status
  }

  var status: Status? = null
    set(value) {
      field = value
      updateLabel()
    }

  var label: String = "..."

  private fun updateLabel() {
    label = status?.let {
      // An UNKNOWN result falls back to the state label.
      if (it.result != Status.Result.UNKNOWN) {
        "${Intl.format(it.timestamp)} - ${it.result.label}"
      } else {
        "${Intl.format(it.timestamp)} - ${it.state.label}"
      }
    } ?: "..."
  }
}
