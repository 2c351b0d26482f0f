/*
 * Holds an optional start and end bound for when a checkpoint rule applies, serialized through a
 * custom serializer, which the serialization plugin returns from serializer().
 */
package com.revenuecat.purchases.common.checkpoints

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Time window during which a checkpoint rule applies.
 */
@Serializable(with = CheckpointRuleScheduleSerializer::class)
internal data class CheckpointRuleSchedule(
    val start: Instant?,
    val end: Instant?,
) {
    /** Start is inclusive and end is exclusive. */
    fun includes(epochMillis: Long): Boolean {
        val now = Instant.fromEpochMilliseconds(epochMillis)
        // A null bound leaves that side open. For example, start 1000 and end 2000 include 1000
        // and 1999 but not 2000.
        return (start == null || now >= start) && (end == null || now < end)
    }
}
