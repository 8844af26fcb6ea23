/*
 * Covers failures and teardown. A main-frame load error shows the default error view, whose Retry
 * button starts a new session. A custom errorViewFactory is shown when readyTimeout passes without
 * rai-ready. A missing web message listener feature yields UnsupportedPlatform with no WebView.
 * dispose destroys only a WebView the view created itself, while a session built around a caller's
 * WebView closes its HTTP connections and removes its bridge listener without destroying that
 * WebView.
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.WidgetViewTest
import ai.garsanor.widget.authentication.GarsaNorEmbedTokenProvider
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.idleMain
import ai.garsanor.widget.rendering.GarsaNorPlatformBrightness
import ai.garsanor.widget.stubs.ShadowWebViewCompat
import ai.garsanor.widget.stubs.ShadowWebViewFeature
import ai.garsanor.widget.testConfiguration
import ai.garsanor.widget.waitUntil
import ai.garsanor.widget.webRequest
import ai.garsanor.widget.webView
import ai.garsanor.widget.webview.AndroidWebKitFeatureChecker
import ai.garsanor.widget.webview.AndroidWebViewDriverFactory
import ai.garsanor.widget.webview.RETURNING_AI_ANDROID_BRIDGE_NAME
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.webkit.WebViewFeature
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class GarsaNorWidgetViewFailureTest : WidgetViewTest() {
  /**
   * Walks the view tree depth first, each view before its children. A view that is not a group
   * yields only itself.
   */
  private fun View.views(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).views() } } ?: emptySequence())

  /**
   * Returns the first view of type T that passes the test, in that walk order, or null.
   */
  private inline fun <reified T : View> View.find(crossinline test: (T) -> Boolean): T? = views().filterIsInstance<T>().firstOrNull { test(it) }

  @Test
  fun mainFrameLoadErrorShowsTheErrorViewWhoseRetryStartsANewSession() {
    val view = show()
    val webView = view.webView()!!
    val first = view.page.instanceId
    val error = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    // The error is raised for the main-frame request of the document URL, which is what produces
    // the error view.
    shadowOf(webView).webViewClient.onReceivedError(webView, webRequest("https://widgets.example.test/", true), error)
    idleMain()
    // The error's description becomes the message; this works because the feature shadow reports
    // WEB_RESOURCE_ERROR_GET_DESCRIPTION as supported.
    assertEquals(GarsaNorWidgetErrorCode.WebViewLoadFailed to "net::ERR_NAME_NOT_RESOLVED", errors.single().code to errors.single().message)
    // The first Button that is shown is taken to be the error view's retry button.
    val retry = view.find<Button> { it.isShown }!!
    assertEquals("Retry", retry.text)

    retry.performClick()
    idleMain()
    assertFalse(retry.isShown)
    assertNotEquals(first, view.page.instanceId)
  }

  @Test
  fun givenErrorViewReadyTimeoutAndMissingListenerSupport() {
    val view = show(
      testConfiguration(service.url).copyWith(readyTimeout = 1.seconds),
      errorViewFactory = { context, error, _ -> TextView(context).apply { text = "custom ${error.code}" } },
    )
    // No rai-ready is ever sent, so after one second the factory's view shows "custom
    // WebViewLoadFailed".
    waitUntil { view.find<TextView> { it.isShown && it.text == "custom WebViewLoadFailed" } != null }

    // Errors are cleared so that the next view's error can be checked with single.
    errors.clear()
    // The withdrawal lasts until ShadowWebViewFeature.reset is called.
    ShadowWebViewFeature.withdraw(WebViewFeature.WEB_MESSAGE_LISTENER)
    val unsupported = show()
    assertEquals(GarsaNorWidgetErrorCode.UnsupportedPlatform, errors.single().code)
    // Without listener support no WebView is created, yet a shown Button still offers a retry.
    assertNull(unsupported.webView())
    assertTrue(unsupported.find<Button> { it.isShown } != null)
  }

  @Test
  fun disposeDestroysOnlyAnOwnedWebViewAndClosesTheOwnedClient() {
    val view = show()
    val owned = view.webView()!!
    view.dispose()
    idleMain()
    assertNull(owned.parent)
    // dispose detaches the view's own WebView and destroys it.
    assertTrue(shadowOf(owned).wasDestroyCalled())

    val app = RuntimeEnvironment.getApplication()
    // This WebView belongs to the test and is passed to the driver factory, so the session must
    // not destroy it.
    val callers = WebView(app)
    val session = GarsaNorWidgetSession(
      testConfiguration(service.url),
      GarsaNorEmbedTokenProvider { "embed-1" },
      driverFactory = AndroidWebViewDriverFactory(app, callers),
      webKitFeatureChecker = AndroidWebKitFeatureChecker,
      brightnessProvider = { GarsaNorPlatformBrightness.Light },
      dispatcher = Dispatchers.Main.immediate,
    )
    val client = session.sessionOwnedHttpClientForTests()!!
    // The test waits for one pooled connection so that closing the client has something to evict.
    waitUntil { client.connectionPool.connectionCount() == 1 }
    session.dispose()
    waitUntil { client.connectionPool.connectionCount() == 0 }
    // The caller's WebView survives disposal, but the session's bridge listener is removed from
    // it.
    assertFalse(shadowOf(callers).wasDestroyCalled())
    assertFalse(ShadowWebViewCompat.hasListener(callers, RETURNING_AI_ANDROID_BRIDGE_NAME))
  }
}
