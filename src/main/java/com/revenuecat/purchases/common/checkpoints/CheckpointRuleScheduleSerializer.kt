/*
 * Reads and writes a checkpoint rule schedule as a JSON object with optional `start` and `end`
 * ISO-8601 instants; a missing or null bound leaves that side open.
 */
package com.revenuecat.purchases.common.checkpoints

import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer of [CheckpointRuleSchedule], through the bounds' ISO-8601 text.
 */
internal object CheckpointRuleScheduleSerializer : KSerializer<CheckpointRuleSchedule> {
    @Serializable
    private class ScheduleBounds(
        val start: String? = null,
        val end: String? = null,
    )

    override val descriptor: SerialDescriptor = ScheduleBounds.serializer().descriptor

    /** @throws IllegalArgumentException if a bound is not an ISO-8601 instant. */
    override fun deserialize(decoder: Decoder): CheckpointRuleSchedule {
        val bounds = decoder.decodeSerializableValue(ScheduleBounds.serializer())
        return CheckpointRuleSchedule(
            start = bounds.start?.let(Instant::parse),
            end = bounds.end?.let(Instant::parse),
        )
    }

    override fun serialize(encoder: Encoder, value: CheckpointRuleSchedule) {
        encoder.encodeSerializableValue(
            ScheduleBounds.serializer(),
            ScheduleBounds(value.start?.toString(), value.end?.toString()),
        )
    }
}
