/*
 * Works out whether the connected clients run the newest release, and the newest release their
 * licence covers, and builds a status message about it. At construction it asks the optional
 * command connection for its client list and builds a Versions from the configured licence text.
 * isLatest and isLatestLicensed test every client's version against Versions. getMessage picks one
 * of four texts from those results, as plain text or as HTML links to the downloads page and the
 * store. Error state comes from the release cache held in the Versions companion, which all
 * instances share.
 */
package com.melrelix.core

import com.melrelix.core.Localise.format
import com.melrelix.core.Localise.logError
import com.melrelix.core.LogUtils.getLogger
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.message.Connection
import com.melrelix.messaging.message.ConnectionQuery
import com.melrelix.messaging.message.LicenseQuery
import org.apache.logging.log4j.Logger

/**
 * When connection is null, connections stays empty, so both version checks return true and store
 * links carry no instance parameter.
 */
class Updates (val connection: CommandConnection? = null) {
  companion object {
    val logger: Logger = getLogger(Updates::class.java)
  }
  val connections = mutableListOf<Connection>()
  val versions: Versions
  val licenseExpiry: String

  init {
    if (connection != null) {
      val response = connection.sendReceive(ConnectionQuery()) as ConnectionQuery.Response
      // On failure the list stays empty and the problem is only logged, so later checks treat the
      // installation as up to date.
      if (response.result.wasSuccess())
        connections.addAll(response.connections)
      else
        logError(logger, "could not get connection list - %1\$s", response.result.message)
    }

    val licenseText = Configs.get("melrelix.license") as String
    // A blank configured licence falls back to the no-argument License.
    val license = if (licenseText.isNotBlank()) License(licenseText) else License()
    versions = Versions(license)
    // Evaluation and free licences get a fixed expiry string. Other licences use the build string
    // of their expiry date, which becomes the expiry query value in download links.
    licenseExpiry = when (versions.license.type) {
      License.Type.EVALUATION, License.Type.FREE -> "999999"
      else -> Version.getBuildString(versions.license.expiry)
    }
  }

  val latest: Version get() = versions.latest
  val latestLicensed: Version get() = versions.latestLicensed

  /**
   * Returns false at the first client whose version is below the newest release; with no clients
   * it returns true.
   */
  fun isLatest(): Boolean {
    for (it in connections) {
      if (!versions.isLatest(Version(it.clientVersion))) {
        return false
      }
    }
    return true
  }

  fun isLatestLicensed(): Boolean {
    for (it in connections) {
      if (!versions.isLatestLicensed(Version(it.clientVersion))) {
        return false
      }
    }
    return true
  }

  /**
   * Worked example: a client on 3.0, with latestLicensed 3.1 and latest 3.2, fails both checks,
   * and the two versions differ, so the last branch offers 3.1 to install and 3.2 with a new
   * licence. In plain text each listed line starts with "- ", while in HTML that argument is
   * empty.
   */
  fun getMessage(html: Boolean = false): String {
    return if (isLatest()) {
      Localise.format("MelreLix is up to date")
    }
    else if (isLatestLicensed()) {
      Localise.format(
        "MelreLix is running the latest licensed version:\n%3\$s%1\$s is available with a %2\$s",
        getVersionText(latest, html),
        getNewLicenseText(format("new license"), html),
        if (html) "" else "- ")
    }
    else if (latest == latestLicensed) {
      Localise.format(
        "MelreLix is running an old version:\n%2\$s%1\$s is available to install",
        getVersionText(latest, html),
        if (html) "" else "- ")
    }
    else {
      Localise.format(
        "MelreLix is running an old version:\n%4\$s%1\$s is available to install\n%4\$s%2\$s is available with a %3\$s",
        getVersionText(latestLicensed, html),
          getVersionText(latest, html),
        getNewLicenseText("new license", html),
        if (html) "" else "- ")
    }
  }

  /**
   * The HTML link joins the downloads base URL, "/testing" for testing builds, the licence expiry
   * and a fragment with dots swapped for underscores, so 3.2.1 gives "#v3_2_1".
   */
  fun getVersionText(version: Version, html: Boolean = false, includeLinkIcon: Boolean = true): String {
    return if (html) {
      String.format(
        "<a href=\"%2\$s%3\$s/?expiry=%5\$s#v%4\$s\" target=\"bc_downloads\">%1\$s%6\$s</a>",
        version,
        Configs.get("melrelix.url.downloads") as String?,
        if (version.type == Version.Type.TESTING) "/testing" else "",
        version.toString().replace(".", "_"),
        licenseExpiry,
        if (includeLinkIcon) " <i class=\"fas fa-external-link-alt\"></i>" else "")
    }
    else
      version.toString()
  }

  /**
   * Every HTML call sends a LicenseQuery over the connection. The instance parameter is added only
   * when a connection exists and the query succeeds.
   */
  fun getNewLicenseText(message: String, html: Boolean = false, includeLinkIcon: Boolean = true): String {
    return if (html) {
      val license = versions.license
      val storeUrl = Configs.get("melrelix.url.store") as String
      val instance = connection?.sendReceive(LicenseQuery(LicenseQuery.Type.INSTANCE))?.let{(it as LicenseQuery.Response)}
        ?.let{if (it.result.wasSuccess()) "&instance=" + it.instance else ""}
        ?: ""
      val icon = if (includeLinkIcon) " <i class=\"fas fa-external-link-alt\"></i>" else ""
      "<a href=\"" + storeUrl + "?jobs=" + license.maxJobs + "&servers=" + license.maxServers + instance + "\" target=\"bc-store\">" + message + icon + "</a>"
    }
    else
      message
  }

  /**
   * The error is read from the Versions companion, so one failed fetch shows in every instance.
   */
  fun hasError(): Boolean {
    return Versions.hasError()
  }

  val error: Exception?
    get() = Versions.error
}
