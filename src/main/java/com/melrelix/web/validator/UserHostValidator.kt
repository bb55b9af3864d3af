/*
 * Checks a user and host pair for job execution and returns a Result of error flags plus one
 * message. An optional config switch first resolves the host by DNS, returning at once on failure;
 * permission checks through NameData follow only when data is set. Result.isError ignores
 * aclError, which only controls the help link from aclMessage.
 */
package com.melrelix.web.validator

import com.melrelix.core.Configs
import com.melrelix.core.NetUtils
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.melrelix.web.util.PageUtils

import java.net.InetAddress
import java.net.UnknownHostException

class UserHostValidator @JvmOverloads constructor(var data: NameData? = null) {
    fun validate(user: String?, host: String?, validateUser: Boolean = true, validateHost: Boolean = true): Result {
        val result = Result()
        // The config value is cast to Boolean, so it must be present and boolean.
        if (Configs["melrelix.check.hosts.exist"] as Boolean) {
            // Hosts for which NetUtils.isEchoHost is true skip the lookup; getByName throws
            // UnknownHostException when the name cannot be resolved.
            if(!host.isNullOrBlank() && !NetUtils.isEchoHost(host)) {
                try {
                    InetAddress.getByName(host)
                } catch (e: UnknownHostException) {
                    result.hostError  = true
                    result.message = Intl.format("Unknown host %1\$s", host)
                    return result
                }
            }
        }
        // Without data no permission check runs, so only a failed lookup can set a flag.
        data?.let { nmData ->
            if(!user.isNullOrBlank()) {
                if(!host.isNullOrBlank()) {
                    // With both given, a denial flags user, host and ACL together.
                    if(!nmData.canExecuteAs(user, host)) {
                        result.message = Intl.format("Insufficient permissions to execute jobs as %1\$s on %2\$s", user, host)
                        result.userError = true
                        result.hostError = true
                        result.aclError = true
                    }
                } else {
                    if (!nmData.canExecuteAs(user)) {
                        result.message = Intl.format("Insufficient permissions to execute jobs as %1\$s", user)
                        result.userError = true
                        result.aclError = true
                    }
                }
            } else {
                if(!host.isNullOrBlank()) {
                    if(!nmData.canExecuteOn(host)) {
                        result.message = Intl.format("Insufficient permissions to execute jobs on %1\$s", host)
                        result.hostError = true
                        result.aclError = true
                    } else if(validateUser) {
                        result.userError = true
                    }
                } else {
                    // With both blank, each flag mirrors its validate switch, so URLValidator's
                    // call with false and true yields only hostError.
                    result.userError = validateUser
                    result.hostError = validateHost
                }
            }
        }
        return result
    }

    data class Result (
        var userError: Boolean = false,
        var hostError: Boolean = false,
        var aclError: Boolean = false,
        var message: String = ""
    ) {
        val isError get()= userError || hostError
        /**
         * Builds a help link to the host ACL page, with path and target from PageUtils, only when
         * aclError is set.
         */
        val aclMessage: String get() {
            if (aclError) {
                val aclPath = "/docs/commands/host/acl.html"
                return Intl.format(
                    "For help, see <a href=\"%1\$s\" target=\"%2\$s\" tabindex=\"-1\">%3\$s <i class=\"fas fa-external-link-alt\"></i></a>",
                    PageUtils.getEffectivePath(
                        aclPath
                    ),
                    PageUtils.getTarget(aclPath),
                    "host acl overview"

                )
            }
            return ""
        }
    }
}
