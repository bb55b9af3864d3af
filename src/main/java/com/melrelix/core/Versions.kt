/*
 * Keeps a process-wide, newest-first list of release versions, read from a configured URL and
 * refreshed once a configured time-to-live has passed. Each instance binds a License: latest is
 * the head of the list, while latestLicensed is the newest release built no later than the licence
 * expiry. Every read of either property first calls updateVersions, so callers never refresh by
 * hand.
 */
package com.melrelix.core

import com.melrelix.core.LogUtils.getLogger
import org.apache.logging.log4j.Logger
import java.net.URL
import java.util.Date

class Versions(val license: License) {
  companion object {
    val logger: Logger = getLogger(Versions::class.java)
    val programVersion: Version = Program.getVersion()
    val versions = mutableListOf<Version>()
    var error: Exception? = null
    /**
     * Epoch milliseconds of the last successful fetch. Starting at 0 makes the first call fetch.
     */
    private var updated = 0L

    fun updateVersions(force: Boolean = false) {
      // Locking on the shared programVersion makes refreshes, and the rewrites of the list, run
      // one at a time.
      synchronized(programVersion) {
        val ttl = (Configs.get("melrelix.versions.ttl") as Period).milliseconds
        val now = Date().time
        // With a ttl of 3600000 and updated at 1000, the next fetch happens at 3601000 or later.
        // Because updated is set only on success, a failed fetch is retried on every call.
        if (force || now >= updated + ttl) {
          val versionSet = mutableSetOf<Version>()
          // The running program's version is in the list only when it is a stable build.
          if (programVersion.type == Version.Type.STABLE)
            versionSet.add(programVersion)
          try {
            val connection = URL(Configs.get("melrelix.url.releases") as String?).openConnection()
            val lines = IOUtils.read(connection.getInputStream()).split("\n")
            lines.forEach {
              val version = Version(it.trim())
              // Entries parsed with a major number of 0 or less are skipped.
              if (version.major > 0)
                versionSet.add(version)
            }
            updated = now
            error = null
          }
          catch (e: Exception) {
            error = e
          }
          // The list is rebuilt even after a failure, then holding at most the program version.
          // The set drops duplicates.
          versions.clear()
          versions.addAll(versionSet.sortedDescending())
        }
      }
    }

    fun hasError(): Boolean {
      return error != null
    }
  }

  val latest: Version
    get() {
      updateVersions()
      // Falls back to the program's own version when the list is empty.
      return versions.firstOrNull() ?: programVersion
    }

  fun isLatest(version: Version = programVersion): Boolean {
    return version >= latest
  }

  val latestLicensed: Version
    get() {
      updateVersions()
      return when (license.type) {
        License.Type.EVALUATION, License.Type.FREE -> versions.firstOrNull() ?: programVersion
        else -> {
          // newest release built no later than the license expiry
          versions.forEach {
            // This relies on the descending order: the first entry built on or before the expiry
            // is the newest one allowed.
            if (it.buildDate <= license.expiry)
              return it
          }
          programVersion
        }
      }
    }

  fun isLatestLicensed(version: Version = programVersion): Boolean {
    return version >= latestLicensed
  }

  /**
   * Each construction checks whether the shared list is due for a refresh.
   */
  init {
    updateVersions()
  }
}
