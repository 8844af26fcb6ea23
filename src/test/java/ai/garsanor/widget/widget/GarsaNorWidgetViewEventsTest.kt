/*
 * Checks how page events and requests turn into view behavior. rai-ready removes the loading view.
 * rai-height-change resizes the WebView within its bounds, but only with autoHeight. rai-logout
 * and rai-session-expired clear authentication, unknown events reach the app as custom events, and
 * rai-error becomes an error. Host callbacks answer the page with a value or an error, and
 * navigations follow the origin policy. Events, errors and external navigations are collected by
 * WidgetViewTest and asserted in order.
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.WidgetViewTest
import ai.garsanor.widget.answerTo
import ai.garsanor.widget.configuration.GarsaNorWidgetDisplayOptions
import ai.garsanor.widget.controller.GarsaNorWidgetController
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.events.GarsaNorHostCallbackHandler
import ai.garsanor.widget.events.GarsaNorHostCallbackRequest
import ai.garsanor.widget.events.GarsaNorWidgetCustomEvent
import ai.garsanor.widget.idleMain
import ai.garsanor.widget.testConfiguration
import ai.garsanor.widget.waitUntil
import ai.garsanor.widget.webRequest
import ai.garsanor.widget.webView
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import java.net.URI
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GarsaNorWidgetViewEventsTest : WidgetViewTest() {
  @Test
  fun readyEndsLoadingAndHeightChangesResizeWithinTheBounds() {
    lateinit var loading: View
    // Heights are clamped to 100..600 and scaled by the display density, as the following
    // assertions show.
    val display = GarsaNorWidgetDisplayOptions(autoHeight = true, initialHeight = 200.0, minHeight = 100.0, maxHeight = 600.0)
    val view = show(testConfiguration(service.url).copyWith(display = display), loadingViewFactory = { TextView(it).also { loading = it } })
    // The loading view sits inside a container, and it is that container's visibility that is
    // checked.
    assertEquals(View.VISIBLE, (loading.parent as View).visibility)

    view.page.dispatchEvent("rai-ready")
    idleMain()
    assertNull(loading.parent)

    val density = view.resources.displayMetrics.density
    view.page.dispatchEvent("rai-height-change", mapOf("height" to 800))
    // A height of 800 is clamped to 600, so at density 2 the layout height is 1200 px. The height
    // may come as a map with a height key, as here.
    waitUntil { view.webView()!!.layoutParams.height == (600 * density).toInt() }
    // A bare number is also accepted; 50 is raised to the minimum of 100.
    view.page.dispatchEvent("rai-height-change", 50)
    waitUntil { view.webView()!!.layoutParams.height == (100 * density).toInt() }

    // The default display options keep a fixed MATCH_PARENT height, whatever height the page
    // reports.
    val fixed = show()
    fixed.page.dispatchEvent("rai-height-change", 300)
    idleMain()
    assertEquals(LayoutParams.MATCH_PARENT, fixed.webView()!!.layoutParams.height)
  }

  @Test
  fun logoutAndSessionExpiryClearTheTokenAndOtherEventsReachTheApp() {
    val controller = GarsaNorWidgetController()
    val page = show(controller = controller).page
    // Each pass answers a new token request first, because the previous event cleared
    // authentication.
    for (name in listOf("rai-logout", "rai-session-expired")) {
      page.answerTo(page.requestToken())
      assertTrue(controller.isAuthenticated)
      page.dispatchEvent(name)
      waitUntil { !controller.isAuthenticated }
    }

    page.dispatchEvent("rai-level-up", mapOf("level" to 2))
    page.dispatchEvent("rai-error", mapOf("message" to "render failed"))
    // The test waits on errors because rai-error was posted last.
    waitUntil { errors.isNotEmpty() }
    // rai-level-up has no dedicated handling and arrives as exactly one GarsaNorWidgetCustomEvent.
    // rai-error becomes a JavaScriptRuntimeFailed error carrying the detail's message.
    assertEquals("rai-level-up", events.filterIsInstance<GarsaNorWidgetCustomEvent>().single().name)
    assertEquals(GarsaNorWidgetErrorCode.JavaScriptRuntimeFailed to "render failed", errors.single().code to errors.single().message)
  }

  /**
   * Wraps a suspending lambda as a GarsaNorHostCallbackHandler, so that each callback can be
   * written inline.
   */
  private fun handler(block: suspend (GarsaNorHostCallbackRequest) -> Any?) = object : GarsaNorHostCallbackHandler {
    override suspend fun handle(request: GarsaNorHostCallbackRequest): Any? = block(request)
  }

  @Test
  fun hostCallbacksAreAnsweredOrFail() {
    val callbacks = mapOf(
      "milestoneCtaClick" to handler { mapOf("opened" to (it.payload as Map<*, *>)["id"]) },
      "callbackFieldOptions" to handler { error("no options") },
      "storePurchaseSuccess" to handler { delay(5_000) },
    )
    val page = show(testConfiguration(service.url).copyWith(callbackTimeout = 1.seconds), hostCallbacks = callbacks).page

    // The payload reaches the handler as a Map, and its id m1 comes back inside the answer's value
    // object.
    val answer = page.answerTo(page.callHost("milestoneCtaClick", mapOf("id" to "m1")))
    assertEquals("m1", answer["value"]!!.jsonObject["opened"]!!.jsonPrimitive.content)
    // The page receives a fixed message rather than the handler's own exception text, "no
    // options".
    assertEquals("Host callback failed.", page.answerTo(page.callHost("callbackFieldOptions", null))["error"]!!.jsonPrimitive.content)
    assertEquals("Host callback timed out.", page.answerTo(page.callHost("storePurchaseSuccess", null))["error"]!!.jsonPrimitive.content)
    // Failure and timeout are each reported once, in call order; the successful call reports
    // nothing.
    assertEquals(listOf(GarsaNorWidgetErrorCode.CallbackFailed, GarsaNorWidgetErrorCode.CallbackTimeout), errors.map { it.code })

    val script = page.lastScript
    // A callback name missing from the map is reported as CallbackFailed, but no answer script is
    // evaluated, so lastScript stays the same.
    page.callHost("deleteAccount", null)
    waitUntil { errors.size == 3 }
    assertEquals(GarsaNorWidgetErrorCode.CallbackFailed, errors.last().code)
    assertEquals(script, page.lastScript)
  }

  @Test
  fun navigationsFollowThePolicy() {
    val view = show()
    val webView = view.webView()!!
    val client = shadowOf(webView).webViewClient
    // A same-origin https main-frame load is not overridden and stays in the WebView.
    assertFalse(client.shouldOverrideUrlLoading(webView, webRequest("https://widgets.example.test/next", true)))
    // The other blocked loads return true. Only the shop main-frame URL reaches
    // externalNavigations, and exactly one NavigationRejected error is recorded across them.
    assertTrue(client.shouldOverrideUrlLoading(webView, webRequest("https://shop.example.test/item", true)))
    assertTrue(client.shouldOverrideUrlLoading(webView, webRequest("https://ads.example.test/frame", false)))
    assertTrue(client.shouldOverrideUrlLoading(webView, webRequest("http://widgets.example.test/", true)))
    idleMain()
    assertEquals(listOf(URI("https://shop.example.test/item")), externalNavigations)
    assertEquals(listOf(GarsaNorWidgetErrorCode.NavigationRejected), errors.map { it.code })

    // The https URL from the page event is handed to the app; the http one is rejected as a second
    // error and is not added.
    view.page.dispatchEvent("rai-external-navigation", mapOf("url" to "https://help.example.test/"))
    view.page.dispatchEvent("rai-external-navigation", mapOf("url" to "http://help.example.test/"))
    waitUntil { errors.size == 2 }
    assertEquals(URI("https://help.example.test/"), externalNavigations.last())
    assertEquals(2, externalNavigations.size)
  }
}
