/*
 * Scrolls a component's element to its top or its bottom by running a browser-side script, with
 * each call wrapped in access for that component.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component

object Scroll {
    fun toStart(component: Component) {
        access(component) {
            with(component.element) {
                executeJs("\$0.scrollTo(0, 0);", this)
            }
        }
    }

    fun toEnd(component: Component) {
        access(component) {
            with(component.element) {
                executeJs("\$0.scrollTo(0, \$0.scrollHeight);", this)
            }
        }
    }
}
