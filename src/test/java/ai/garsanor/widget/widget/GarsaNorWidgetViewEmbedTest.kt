/*
 * Checks the document that the view loads and how its WebView is locked down. The test inspects
 * the base URL and configuration attributes in the HTML, then the WebView settings. It confirms
 * that a permission request from the page's own origin is denied, and that bridge messages from
 * another origin or from a subframe produce no events.
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.WidgetViewTest
import ai.garsanor.widget.events.GarsaNorWidgetReady
import ai.garsanor.widget.idleMain
import ai.garsanor.widget.webView
import android.net.Uri
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GarsaNorWidgetViewEmbedTest : WidgetViewTest() {
  @Test
  fun loadsTheRenderedDocumentIntoAHardenedWebView() {
    val view = show()
    val page = view.page

    // The document is loaded with the widget origin as its base URL, so page messages come from
    // that origin.
    assertEquals("https://widgets.example.test/", page.baseUrl)
    assertTrue(page.html.contains("widget-id=\"widget-12345\""))
    assertTrue(page.html.contains("bundle-url=\"https://widgets.example.test/app/widget.js\""))
    assertTrue(page.html.contains("data-user-id=\"user-1\""))

    val webView = view.webView()!!
    with(webView.settings) {
      assertTrue(javaScriptEnabled)
      // File access, content access and zoom are all off, as are automatic window opening and
      // multiple windows.
      assertFalse(allowFileAccess || allowContentAccess || supportZoom())
      assertFalse(javaScriptCanOpenWindowsAutomatically || supportMultipleWindows())
    }
    var denied = false
    // A camera request coming from the document's own origin is still denied.
    shadowOf(webView).webChromeClient.onPermissionRequest(
      object : PermissionRequest() {
        override fun getOrigin(): Uri = Uri.parse(page.origin)
        override fun getResources(): Array<String> = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) = Unit
        override fun deny() {
          denied = true
        }
      },
    )
    assertTrue(denied)

    // Only the document's origin, from the main frame, reaches the library.
    assertFalse(page.post(mapOf("name" to "rai-ready", "detail" to null), origin = "https://other.example.test"))
    // A subframe message from the right origin is delivered by the channel, so the library itself
    // must drop it. The following check confirms that no ready event results.
    page.post(mapOf("name" to "rai-ready", "detail" to null), isMainFrame = false)
    idleMain()
    assertTrue(events.none { it is GarsaNorWidgetReady })
  }
}
