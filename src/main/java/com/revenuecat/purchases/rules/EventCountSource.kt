/*
 * Declares the delivery counts that rules read, each taken at one reference time.
 */
package com.revenuecat.purchases.rules

/**
 * Counts of a rule's deliveries at or before a reference time.
 */
internal interface EventCountSource {
    /** Deliveries of [ruleId] in the [windowMillis] milliseconds that end at the reference. */
    fun deliveriesInWindow(ruleId: String, windowMillis: Long): Long

    /** Deliveries of [ruleId] in this app session. */
    fun deliveriesInSession(ruleId: String): Long

    /** Deliveries of [ruleId] ever. */
    fun deliveriesEver(ruleId: String): Long
}
