/*
 * Checks that MainActivity's page bridge gives one reply to each of three requests, one of each
 * kind, passed through exchangeWithMainActivity. The replies must come back in request order, and
 * each must carry the matching reply type and the requestId it was sent with.
 */
package com.cymelia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun bridgeAnswersEachRequestOnThePage() {
    // Each reply is a window.onBillingMessage(...) call. Stripping that wrapper leaves its JSON
    // argument. A request with no new call is dropped, so three replies means every request was
    // answered.
    val replies = exchangeWithMainActivity(
      listOf(
        """{"type":"FETCH_PRODUCTS","requestId":"1","productIds":["coins"]}""",
        """{"type":"PURCHASE","requestId":"2","productId":"coins"}""",
        """{"type":"RESTORE","requestId":"3"}""",
      )
    ).map { JSONObject(it.removePrefix("window.onBillingMessage(").removeSuffix(")")) }

    assertEquals(listOf("PRODUCTS", "PURCHASE_RESULT", "RESTORE_RESULT"), replies.map { it.getString("type") })
    assertEquals(listOf("1", "2", "3"), replies.map { it.getString("requestId") })
    // The shipped build has no store key, so billing answers unconfigured.
    assertEquals("unconfigured", replies[0].getString("store"))
  }
}
