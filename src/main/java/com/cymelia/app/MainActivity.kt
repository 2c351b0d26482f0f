/*
 * The app's launcher Activity: creates BillingManager and shows a WebView whose page talks to it
 * through the BillingBridge JavaScript interface. The page posts requests as JSON text, and every
 * reply comes back through window.onBillingMessage(reply).
 */
package com.cymelia.app

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

class MainActivity : Activity() {
  private lateinit var billing: BillingManager
  private lateinit var webView: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    billing = BillingManager(applicationContext, deviceId, BuildConfig.RC_ANDROID_KEY)
    webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.addJavascriptInterface(Bridge(), BRIDGE_NAME)
    setContentView(webView)
  }

  private fun reply(message: JSONObject) {
    runOnUiThread { webView.evaluateJavascript("window.onBillingMessage($message)", null) }
  }

  /** The page's way in: one request as JSON text, of type FETCH_PRODUCTS, PURCHASE or RESTORE. */
  inner class Bridge {
    @JavascriptInterface
    fun postMessage(json: String) {
      val request = JSONObject(json)
      val requestId = request.optString("requestId")
      when (request.optString("type")) {
        "FETCH_PRODUCTS" -> {
          val ids = request.optJSONArray("productIds")
          val productIds = List(ids?.length() ?: 0) { ids!!.getString(it) }
          billing.fetchProducts(requestId, productIds, ::reply)
        }
        "PURCHASE" -> billing.purchase(this@MainActivity, requestId, request.getString("productId"), ::reply)
        "RESTORE" -> billing.restore(requestId, ::reply)
      }
    }
  }

  companion object {
    const val BRIDGE_NAME = "BillingBridge"
  }
}
