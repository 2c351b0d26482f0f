/*
 * Checks how PartialStickyFooterComponent decodes its layout: a known snake_case name maps to its
 * enum value, an unknown name falls back to NORMAL, and a missing key stays null.
 */
package com.revenuecat.purchases.paywalls.components

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FooterLayoutSerializerTest {
    private fun layout(json: String) = Json.decodeFromString(PartialStickyFooterComponent.serializer(), json).layout

    @Test
    fun layoutKnownUnknownAndAbsent() {
        assertEquals(StickyFooterComponent.Layout.SPLIT_TRAILING, layout("""{"layout":"split_trailing"}"""))
        // An unrecognised value does not fail decoding, and NORMAL stays distinct from the null of
        // an absent key.
        assertEquals(StickyFooterComponent.Layout.NORMAL, layout("""{"layout":"diagonal"}"""))
        assertEquals(null, layout("{}"))
    }
}
