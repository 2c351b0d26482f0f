/*
 * Tests checkpoint delivery counting and schedules against a controllable clock. Records are made
 * through CheckpointDeliveries at set times and then counted at a chosen reference time, per
 * window, per session, ever and per user. A separate test checks that events in
 * CheckpointRuleDeliveryStore are kept apart from deliveries. A third checks
 * CheckpointRuleSchedule bounds decoded from JSON.
 */
package com.revenuecat.purchases.common.checkpoints

import com.revenuecat.purchases.common.DateProvider
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckpointDeliveriesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The clock reads this on each call, so setting it before a record fixes that record's
     * timestamp.
     */
    private var nowMillis = 0L
    private val clock = object : DateProvider {
        override val now: Date
            get() = Date(nowMillis)
    }
    /**
     * This is read through a lambda on every count, so changing it switches whose deliveries later
     * sources count.
     */
    private var currentUser: String? = "user-1"

    private fun recordAt(deliveries: CheckpointDeliveries, millis: Long, appUserID: String = "user-1") {
        nowMillis = millis
        deliveries.record(appUserID, "rule")
    }

    @Test
    fun countsInWindowSessionAndEverAtTheReferencePerUser() {
        // A second instance made before `deliveries` stands in for an earlier session. Its record
        // at 1,000 counts toward "ever" but not toward the later session.
        val earlierSession = createCheckpointDeliveries(context, { currentUser }, clock)
        recordAt(earlierSession, 1_000)
        val deliveries = createCheckpointDeliveries(context, { currentUser }, clock)
        recordAt(deliveries, 10_000)
        recordAt(deliveries, 20_000)
        recordAt(deliveries, 30_000)
        recordAt(deliveries, 12_000, appUserID = "user-2")

        // Records after the reference are ignored, so 30,000 drops out. Only 20,000 lies in the
        // 10,000 ms window ending at 25,000. The session holds 10,000 and 20,000, making 2. Ever
        // adds 1,000, making 3, and user-2's record is excluded.
        val source = deliveries.sourceAt(Date(25_000))
        assertEquals(1L, source.deliveriesInWindow("rule", 10_000))
        assertEquals(2L, source.deliveriesInSession("rule"))
        assertEquals(3L, source.deliveriesEver("rule"))
        assertEquals(0L, source.deliveriesEver("other-rule"))

        currentUser = "user-2"
        // Once the current user is user-2, only its single record at 12,000 is counted.
        assertEquals(1L, deliveries.sourceAt(Date(25_000)).deliveriesEver("rule"))
        earlierSession.close()
        deliveries.close()
    }

    @Test
    fun recordedEventsAreNotDeliveries() {
        // A fresh database name keeps this store's rows apart from those of the other test.
        val store = CheckpointRuleDeliveryStore(context, "events.db")
        store.recordEvent("custom", "rule", 1_000, JsonObject(mapOf("source" to JsonPrimitive("test"))))
        store.recordEvent("custom", "rule", 2_000, null)

        assertEquals(0L, store.countDeliveriesEver("rule", 5_000))
        // Properties are stored as JSON text. An event recorded with null properties leaves the
        // column SQL NULL.
        store.readableDatabase.rawQuery("SELECT properties FROM events ORDER BY timestamp_ms", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("{\"source\":\"test\"}", it.getString(0))
            assertTrue(it.moveToNext() && it.isNull(0))
        }
        store.close()
    }

    @Test
    fun scheduleDecodesBoundsAndIncludesStartButNotEnd() {
        val schedule = Json.decodeFromString(
            CheckpointRuleSchedule.serializer(),
            """{"start":"1970-01-01T00:00:01Z","end":"1970-01-01T00:00:02Z"}""",
        )
        // The bounds are 1,000 and 2,000 ms. The start is inclusive and the end exclusive.
        assertEquals(listOf(false, true, true, false), listOf(999L, 1_000L, 1_999L, 2_000L).map(schedule::includes))

        val open = Json.decodeFromString(CheckpointRuleSchedule.serializer(), """{"end":null}""")
        // A missing start and a null end leave both sides of the schedule open.
        assertTrue(open.includes(Long.MIN_VALUE / 2) && open.includes(Long.MAX_VALUE / 2))
        // With only a start given, times before it are excluded.
        assertFalse(Json.decodeFromString(CheckpointRuleSchedule.serializer(), """{"start":"2100-01-01T00:00:00Z"}""").includes(0))
    }
}
