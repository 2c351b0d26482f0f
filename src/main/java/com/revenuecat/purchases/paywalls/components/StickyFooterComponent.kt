/*
 * Holds the sticky footer component's layouts, each with the string that stands for it in a
 * paywall's JSON.
 */
package com.revenuecat.purchases.paywalls.components

/**
 * A paywall footer that stays in place while the content scrolls.
 */
internal class StickyFooterComponent {
    /** How the footer lays out its content. */
    enum class Layout(val serialValue: String) {
        NORMAL("normal"),
        SPLIT_LEADING("split_leading"),
        SPLIT_TRAILING("split_trailing"),
    }
}
