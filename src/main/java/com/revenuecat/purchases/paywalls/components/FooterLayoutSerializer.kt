/*
 * Converts sticky footer layouts to and from their string form. Decoding looks the string up in a
 * table keyed by each layout's serialValue, and any string not in that table becomes NORMAL, with
 * an optional debug log. Encoding writes serialValue back out.
 */
package com.revenuecat.purchases.paywalls.components

import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.common.Config
import com.revenuecat.purchases.common.currentLogHandler
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Tolerant deserializer for [StickyFooterComponent.Layout]. Unknown raw values fall back to
 * [StickyFooterComponent.Layout.NORMAL].
 */
internal object FooterLayoutSerializer : KSerializer<StickyFooterComponent.Layout> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "com.revenuecat.purchases.paywalls.components.StickyFooterComponent.Layout",
        PrimitiveKind.STRING,
    )

    /**
     * Built once from these three layouts. A layout left out of this list could never be decoded
     * and would always come back as NORMAL.
     */
    private val layoutsByValue: Map<String, StickyFooterComponent.Layout> =
        listOf(
            StickyFooterComponent.Layout.NORMAL,
            StickyFooterComponent.Layout.SPLIT_LEADING,
            StickyFooterComponent.Layout.SPLIT_TRAILING,
        ).associateBy { it.serialValue }

    override fun deserialize(decoder: Decoder): StickyFooterComponent.Layout {
        val raw = decoder.decodeString()
        // The lookup is exact. On a miss the run block returns NORMAL instead of throwing, so an
        // unrecognised value does not fail the enclosing decode.
        return layoutsByValue[raw] ?: run {
            // Logs only when Config.logLevel is at or below DEBUG in LogLevel's ordering.
            if (Config.logLevel <= LogLevel.DEBUG) {
                currentLogHandler.d(
                    "[Purchases] - ${LogLevel.DEBUG.name}",
                    "Unknown paywall footer layout '$raw'. Falling back to 'normal'.",
                )
            }
            StickyFooterComponent.Layout.NORMAL
        }
    }

    override fun serialize(encoder: Encoder, value: StickyFooterComponent.Layout) {
        // Writes the same key the lookup table uses, so a listed layout survives an encode then
        // decode unchanged.
        encoder.encodeString(value.serialValue)
    }
}
