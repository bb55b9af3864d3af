package com.melrelix.web.data

/**
 * Façade for a User/Host pair
 */
data class UserHostBean(
  var user: String? = "",
  var host: String? = ""
) {

  val isEmpty: Boolean
    get() {
      // True only when both are null or empty.
      return user.isNullOrEmpty() && host.isNullOrEmpty()
    }
}
