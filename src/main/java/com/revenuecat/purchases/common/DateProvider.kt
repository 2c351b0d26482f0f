/*
 * Declares the clock the SDK reads the current time from, and the default one, the system clock.
 */
package com.revenuecat.purchases.common

import java.util.Date

/**
 * Supplies the current time.
 */
internal interface DateProvider {
    val now: Date
}

/**
 * Reads the system clock.
 */
internal class DefaultDateProvider : DateProvider {
    override val now: Date
        get() = Date()
}
