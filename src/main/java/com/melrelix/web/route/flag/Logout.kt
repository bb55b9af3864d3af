package com.melrelix.web.route.flag

/**
 * Set in the session when the user logs out, for the Default route to act on.
 */
class Logout
