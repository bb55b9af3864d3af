package com.melrelix.web.component

private val NODE_EVENT = "node"
private val NETWORK_EVENT = "network"
private val VIEWPORT_EVENT = "viewport"
/**
 * %1$s is the element id and %2$s the script. The script returns 1 if the element is missing, 0 on
 * success, and 2 if it threw.
 */
private val JAVASCRIPT_TEMPLATE = """if (document.getElementById('%1${'$'}s') == null) { return 1; } try { %2${'$'}s; return 0; } catch (e) { console.error(e); return 2; }"""
