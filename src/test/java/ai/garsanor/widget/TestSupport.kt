package ai.garsanor.widget

import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.GarsaNorWidgetEndpoints
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.net.URI
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A valid configuration whose auth service is the one at authUrl (the stand-in's address). */
fun testConfiguration(authUrl: URI = URI("http://127.0.0.1:9/")): GarsaNorWidgetConfiguration =
  GarsaNorWidgetConfiguration.customBundle(
    widgetId = "widget-12345",
    bundleUrl = URI("https://widgets.example.test/app/widget.js"),
    clientOrigin = URI("https://app.example.test"),
    endpoints = GarsaNorWidgetEndpoints(widgetAuthUrl = authUrl, apiV2Url = URI("https://api.example.test")),
    userIdentifiers = mapOf("data-user-id" to "user-1"),
    debug = true,
  )

/** Shows the view in an activity's window, as an app does. */
fun <T : View> inActivity(view: T): T {
  Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
  idleMain()
  return view
}

fun idleMain() {
  shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until the condition holds, while background work proceeds. */
fun waitUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMillis
  while (true) {
    idleMain()
    if (condition()) return
    check(System.currentTimeMillis() < deadline) { "The condition did not hold in time." }
    Thread.sleep(10)
  }
}

fun ViewGroup.webView(): WebView? = (0 until childCount).map(::getChildAt).filterIsInstance<WebView>().firstOrNull()
