/*
 * Tests that OfferingsResponseReader.compact empties the contents of objects and arrays nested
 * inside paywall_components. Scalars at that level are kept, and the rest of the body stays as it
 * is. It also checks that bodies with nothing to empty, and bodies that do not parse, come back
 * exactly as given.
 */
package com.revenuecat.purchases.common.offerings

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfferingsResponseReaderTest {
    @Test
    fun compactEmptiesNestedPaywallComponentsAndKeepsTheRest() {
        val body = """{"current_offering_id":"main","offerings":[{"identifier":"main","paywall_components":""" +
            """{"id":"p1","base":{"stack":{"size":3}},"config":[1,2],"version":null}}],"ratio":1.5,"big":3000000000}"""
        // Compact takes raw bytes and returns text, so the result is parsed again for checking.
        val compacted = JSONObject(OfferingsResponseReader.compact(body.toByteArray()))

        val components = compacted.getJSONArray("offerings").getJSONObject(0).getJSONObject("paywall_components")
        assertEquals("p1", components.getString("id"))
        // Nested objects and arrays lose their contents but keep their keys, while the id string
        // and the null value are left alone.
        assertEquals(0, components.getJSONObject("base").length())
        assertEquals(0, components.getJSONArray("config").length())
        assertTrue(components.isNull("version"))
        assertEquals("main", compacted.getString("current_offering_id"))
        assertEquals(1.5, compacted.getDouble("ratio"), 0.0)
        // This value is larger than Int can hold, and it must come back without loss.
        assertEquals(3_000_000_000L, compacted.getLong("big"))
    }

    @Test
    fun compactReturnsBodiesWithNothingToOmitOrUnparseableAsTheyCame() {
        // The text is compared as is, so even the spacing of a body with nothing to omit is
        // preserved, as are truncated JSON and an empty body.
        listOf(
            """{ "offerings": [ { "paywall_components": { "base": {} } } ] }""",
            """{"offerings": [""",
            "",
        ).forEach { assertEquals(it, OfferingsResponseReader.compact(it.toByteArray())) }
    }
}
