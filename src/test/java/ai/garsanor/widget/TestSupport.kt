/*
 * Shared helpers for Robolectric tests: a valid configuration, ways to attach views to an activity
 * and pump the main looper, a fake WebResourceRequest, and a lookup of a view's WebView.
 * WidgetViewTest builds widget views the way an app does and records events, errors and external
 * navigations in lists. After each test it closes the auth service stub and resets the WebView
 * feature shadow. Tests call show(), drive the page through page, and await answers with answerTo,
 * which pumps the looper while background work runs.
 */
package ai.garsanor.widget

import ai.garsanor.widget.authentication.GarsaNorEmbedTokenProvider
import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.GarsaNorWidgetEndpoints
import ai.garsanor.widget.controller.GarsaNorWidgetController
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.events.GarsaNorHostCallbackHandler
import ai.garsanor.widget.events.GarsaNorWidgetEvent
import ai.garsanor.widget.stubs.GarsaNorAuthServiceStub
import ai.garsanor.widget.stubs.GarsaNorWidgetPageStub
import ai.garsanor.widget.stubs.ShadowWebViewFeature
import ai.garsanor.widget.widget.GarsaNorWidgetErrorViewFactory
import ai.garsanor.widget.widget.GarsaNorWidgetLoadingViewFactory
import ai.garsanor.widget.widget.GarsaNorWidgetView
import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.URI
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
  // setup() brings the activity to resumed, so the view gets a window on setContentView; idleMain
  // then runs the main-thread work that was queued.
  Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
  idleMain()
  return view
}

fun idleMain() {
  // Runs only the tasks already due at the looper's current time; waitUntil is needed for delayed
  // posts.
  shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Runs the main looper until the condition holds, while background work proceeds; the looper's
 * clock moves on with real time, so delays posted to the main thread come due.
 */
fun waitUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMillis
  while (true) {
    // Moves the main looper's clock on by 10 ms and runs what came due, so work posted with a
    // delay, such as debounced height changes, fires.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    if (condition()) return
    // Checked after the condition, so a condition that first holds on the last pass still
    // succeeds; otherwise check throws IllegalStateException after about timeoutMillis.
    check(System.currentTimeMillis() < deadline) { "The condition did not hold in time." }
    // The real sleep gives background threads, such as the auth request, time to post their
    // results to the main thread.
    Thread.sleep(10)
  }
}

/** Waits for the page's answer to requestId. */
fun GarsaNorWidgetPageStub.answerTo(requestId: String): JsonObject {
  // Only the most recent answer is inspected, so callers await each request before sending the
  // next; a later answer would replace the one being waited for.
  waitUntil { lastAnswer()?.get("requestId")?.jsonPrimitive?.content == requestId }
  return lastAnswer()!!
}

/** A WebView request, as the WebView hands it to its client. */
fun webRequest(url: String, mainFrame: Boolean) = object : WebResourceRequest {
  override fun getUrl(): Uri = Uri.parse(url)
  override fun isForMainFrame() = mainFrame
  // Only the URL and the frame flag vary; every request reports no redirect, a user gesture, GET
  // and no headers.
  override fun isRedirect() = false
  override fun hasGesture() = true
  override fun getMethod() = "GET"
  override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/**
 * Searches direct children only and returns the first WebView, or null.
 */
fun ViewGroup.webView(): WebView? = (0 until childCount).map(::getChildAt).filterIsInstance<WebView>().firstOrNull()

/** Views built as an app builds them, with the auth stand-in and the app's callbacks recorded. */
@RunWith(RobolectricTestRunner::class)
abstract class WidgetViewTest {
  // JUnit makes a new instance for each test, so each test gets its own service and its own
  // recording lists.
  val service = GarsaNorAuthServiceStub()
  val events = mutableListOf<GarsaNorWidgetEvent>()
  val errors = mutableListOf<GarsaNorWidgetError>()
  val externalNavigations = mutableListOf<URI>()

  @After
  fun tearDown() {
    service.close()
    // Clears the state the feature shadow keeps, so one test's settings do not carry into the
    // next.
    ShadowWebViewFeature.reset()
  }

  // By default the configuration points at this test's service; a null embedTokenProvider or
  // controller is passed on to the view as null.
  fun show(
    configuration: GarsaNorWidgetConfiguration = testConfiguration(service.url),
    embedTokenProvider: GarsaNorEmbedTokenProvider? = GarsaNorEmbedTokenProvider { "embed-1" },
    controller: GarsaNorWidgetController? = null,
    hostCallbacks: Map<String, GarsaNorHostCallbackHandler> = emptyMap(),
    loadingViewFactory: GarsaNorWidgetLoadingViewFactory? = null,
    errorViewFactory: GarsaNorWidgetErrorViewFactory? = null,
  ): GarsaNorWidgetView = inActivity(
    GarsaNorWidgetView(
      RuntimeEnvironment.getApplication(),
      configuration,
      embedTokenProvider,
      controller,
      hostCallbacks = hostCallbacks,
      onEvent = { events += it },
      onError = { errors += it },
      onExternalNavigation = { externalNavigations += it },
      loadingViewFactory = loadingViewFactory,
      errorViewFactory = errorViewFactory,
    ),
  )

  // Each access builds a new page stub over the current WebView, and throws NullPointerException
  // if the view has no WebView child.
  val GarsaNorWidgetView.page: GarsaNorWidgetPageStub
    get() = GarsaNorWidgetPageStub(webView()!!)
}
