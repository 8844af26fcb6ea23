package ai.garsanor.widget.widget

import ai.garsanor.widget.inActivity
import ai.garsanor.widget.stubs.GarsaNorWidgetPageStub
import ai.garsanor.widget.testConfiguration
import ai.garsanor.widget.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarsaNorWidgetViewEmbedTest {
  @Test
  fun loadsTheRenderedDocumentWithTheContentOriginAsBaseUrl() {
    val view = inActivity(GarsaNorWidgetView(RuntimeEnvironment.getApplication(), testConfiguration()))
    val page = GarsaNorWidgetPageStub(view.webView()!!)

    assertEquals("https://widgets.example.test/", page.baseUrl)
    assertTrue(page.html.contains("widget-id=\"widget-12345\""))
    assertTrue(page.html.contains("bundle-url=\"https://widgets.example.test/app/widget.js\""))
    assertTrue(page.html.contains("data-user-id=\"user-1\""))
  }
}
