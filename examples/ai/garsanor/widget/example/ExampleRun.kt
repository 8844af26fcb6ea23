/*
 * Runs ExampleActivity end to end. It starts an auth service stub, launches the activity with the
 * stub's URL in the intent, then plays the page's side through GarsaNorWidgetPageStub: ready
 * event, token request, host callback and height change. It prints each answer and finally the
 * controller's session.
 */
package ai.garsanor.widget.example

import ai.garsanor.widget.answerTo
import ai.garsanor.widget.stubs.GarsaNorAuthServiceStub
import ai.garsanor.widget.stubs.GarsaNorWidgetPageStub
import ai.garsanor.widget.waitUntil
import ai.garsanor.widget.webView
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the example under Robolectric with the stand-ins (auth service, WebView, widget page) and
 * prints what comes back. Run by `mvn -q -Pexample test`, apart from the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
  @Test
  fun run() {
    // use closes the service when the block ends, even if a step throws.
    GarsaNorAuthServiceStub().use { service ->
      val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
        .putExtra(ExampleActivity.EXTRA_AUTH_URL, service.url.toString())
      val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
      val page = GarsaNorWidgetPageStub(activity.widget.webView()!!)
      println("document base URL: ${page.baseUrl}")

      page.dispatchEvent("rai-ready")
      println("answer to the token request: ${page.answerTo(page.requestToken())}")
      println("answer to the callback: ${page.answerTo(page.callHost("storePurchaseSuccess", mapOf("sku" to "gold-pack")))}")
      page.dispatchEvent("rai-height-change", mapOf("height" to 480))
      // The view starts at initialHeight 200, so a height above 200 shows the 480 event was
      // applied; waitUntil also lets delayed main-thread work run.
      waitUntil { activity.widget.webView()!!.layoutParams.height > 200 }
      println("session: ${activity.controller.sessionSnapshot}")
    }
  }
}
