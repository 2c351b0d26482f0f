/*
 * The app's start command: launches MainActivity under Robolectric, the host, hands its page
 * bridge each request in the file named by -Drequests (one JSON object a line), as the page
 * would, and prints each reply that comes back. Surefire runs it only when asked by name.
 */
package com.cymelia.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Posts each request to a running MainActivity's bridge and returns the page calls it got back. */
fun exchangeWithMainActivity(requests: List<String>): List<String> {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
  val webView = shadowOf(content.getChildAt(0) as WebView)
  val bridge = webView.getJavascriptInterface(MainActivity.BRIDGE_NAME) as MainActivity.Bridge
  return requests.filter { it.isNotBlank() }.mapNotNull { request ->
    val before = webView.lastEvaluatedJavascript
    bridge.postMessage(request)
    shadowOf(Looper.getMainLooper()).idle()
    webView.lastEvaluatedJavascript.takeIf { it !== before }
  }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun run() {
    val requests = File(checkNotNull(System.getProperty("requests")) { "Name a requests file with -Drequests=FILE" })
    exchangeWithMainActivity(requests.readLines()).forEach(::println)
  }
}
