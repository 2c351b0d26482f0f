/*
 * Tests BillingManager under Robolectric against the shared StoreCatalog. Each test fills the
 * catalog with two INAPP coin products and one SUBS product, calls fetchProducts, purchase or
 * restore, and checks the JSON replies that emit collects. StoreCatalog outlives a test, so @After
 * empties its products and offering ids and resets paid; otherwise the next @Before would add the
 * same products again.
 */
package com.cymelia.app

import android.app.Activity
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.StoreCatalog
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
  /**
   * Replies are kept in arrival order, and the tests read them by index, so each call is expected
   * to answer exactly once, in call order.
   */
  private val replies = mutableListOf<JSONObject>()
  private val emit: (JSONObject) -> Unit = { replies += it }
  private lateinit var activity: Activity

  @Before
  fun fillCatalog() {
    StoreCatalog.products += listOf(product("coins_100", ProductType.INAPP), product("coins_500", ProductType.INAPP))
    StoreCatalog.products += product("vip", ProductType.SUBS)
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun emptyCatalog() {
    StoreCatalog.products.clear()
    StoreCatalog.currentOfferingProductIds.clear()
    StoreCatalog.paid = false
  }

  private fun product(id: String, type: ProductType) =
    StoreProduct(id, "Title $id", "About $id", Price("$1.00", "USD"), type)

  /**
   * The default key is non-blank so that the manager runs configured. emptyKeyAnswersUnconfigured
   * passes a blank key instead.
   */
  private fun billing(key: String = "test_key") = BillingManager(RuntimeEnvironment.getApplication(), "device-1", key)

  private fun productIds(reply: JSONObject): List<String> {
    val products = reply.getJSONArray("products")
    return List(products.length()) { products.getJSONObject(it).getString("productId") }
  }

  @Test
  fun fetchProductsMergesOfferingAndDirectQueryInRequestedOrder() {
    StoreCatalog.currentOfferingProductIds += "coins_500"
    // The request holds a blank id, the SUBS product vip and a repeated coins_100. The expected
    // reply is [coins_100, coins_500], so blanks, subscriptions and repeats are dropped and
    // first-request order is kept, even though coins_500 came from the offering.
    billing().fetchProducts("r1", listOf("coins_100", "", "coins_500", "vip", "coins_100"), emit)

    val reply = replies.single()
    assertEquals("PRODUCTS", reply.getString("type"))
    assertEquals("r1", reply.getString("requestId"))
    assertTrue(reply.getBoolean("ready"))
    assertEquals(listOf("coins_100", "coins_500"), productIds(reply))
    assertEquals("$1.00", reply.getJSONArray("products").getJSONObject(0).getString("priceString"))
  }

  @Test
  fun fetchProductsFallsBackWithoutOfferingAndReportsNothingSold() {
    val billing = billing()
    billing.fetchProducts("r1", listOf("coins_500"), emit)
    // This request holds only the subscription vip, so nothing it asks for is sold, and the reply
    // must say not ready and carry an error.
    billing.fetchProducts("r2", listOf("vip"), emit)

    assertEquals(listOf("coins_500"), productIds(replies[0]))
    assertFalse(replies[1].getBoolean("ready"))
    assertTrue(replies[1].has("error"))
  }

  @Test
  fun purchaseIsPendingUnpaidSucceedsPaidAndFailsForUnknownProduct() {
    val billing = billing()
    billing.purchase(activity, "p1", "coins_100", emit)
    billing.purchase(activity, "p2", "missing", emit)
    // p1 was made while paid was false and is expected pending with no transactionId. Setting paid
    // lets p3 on the same product succeed.
    StoreCatalog.paid = true
    billing.purchase(activity, "p3", "coins_100", emit)

    assertEquals(listOf("pending", "error", "success"), replies.map { it.getString("status") })
    assertTrue(replies.all { it.getString("type") == "PURCHASE_RESULT" })
    assertFalse(replies[0].has("transactionId"))
    assertTrue(replies[2].getString("transactionId").isNotBlank())
  }

  @Test
  fun restoreSucceeds() {
    billing().restore("s1", emit)

    assertEquals("RESTORE_RESULT", replies.single().getString("type"))
    assertEquals("success", replies.single().getString("status"))
  }

  @Test
  fun emptyKeyAnswersUnconfigured() {
    // A key of only whitespace counts as unconfigured. Fetch and purchase then fail, but restore
    // still reports success with a message.
    val billing = billing(" ")
    billing.fetchProducts("r1", listOf("coins_100"), emit)
    billing.purchase(activity, "p1", "coins_100", emit)
    billing.restore("s1", emit)

    assertEquals("unconfigured", replies[0].getString("store"))
    assertFalse(replies[0].getBoolean("ready"))
    assertEquals("error", replies[1].getString("status"))
    assertEquals("success", replies[2].getString("status"))
    assertTrue(replies[2].has("message"))
  }
}
