/*
 * Exercises a shown widget view through its public surfaces. The first test drives a whole session
 * through GarsaNorWidgetController, in order: ready and token answer, reload, stale-message
 * rejection, theme update, logout, retry, invalidate, and a controller that was never attached.
 * The second flips Robolectric's night qualifier to check that the System theme follows the
 * device. The third checks that assigning configuration or hostCallbacks starts a new session,
 * seen as a new instance id in the loaded document, only when the value differs.
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.WidgetViewTest
import ai.garsanor.widget.answerTo
import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.controller.GarsaNorWidgetController
import ai.garsanor.widget.controller.GarsaNorWidgetSessionPhase
import ai.garsanor.widget.controller.GarsaNorWidgetSessionSnapshot
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.events.GarsaNorHostCallbackHandler
import ai.garsanor.widget.events.GarsaNorHostCallbackRequest
import ai.garsanor.widget.events.GarsaNorWidgetReady
import ai.garsanor.widget.idleMain
import ai.garsanor.widget.rendering.RETURNING_AI_DARK_SHELL_COLOR
import ai.garsanor.widget.testConfiguration
import ai.garsanor.widget.waitUntil
import ai.garsanor.widget.webView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class GarsaNorWidgetViewControllerTest : WidgetViewTest() {
  /**
   * Runs a suspending controller call to completion and returns the code of the
   * GarsaNorWidgetError it must throw. assertThrows fails the test if nothing is thrown or another
   * type is.
   */
  private fun controllerError(call: suspend () -> Unit): GarsaNorWidgetErrorCode =
    assertThrows(GarsaNorWidgetError::class.java) { runBlocking { call() } }.code

  @Test
  fun controllerDrivesTheSession() {
    val controller = GarsaNorWidgetController()
    val view = show(controller = controller)
    val webView = view.webView()!!
    val page = view.page
    page.dispatchEvent("rai-ready")
    // The token request is answered before the snapshot is read, so both the phase and the
    // authentication are settled.
    page.answerTo(page.requestToken())
    val snapshot = controller.sessionSnapshot
    assertEquals(GarsaNorWidgetSessionPhase.Ready to true, snapshot.phase to snapshot.isAuthenticated)
    // Expiry is expected one hour (3,600,000 ms) from now, with a tolerance of one minute for the
    // time the exchange takes.
    assertEquals(System.currentTimeMillis() + 3_600_000.0, snapshot.accessTokenExpiresAt!!.time.toDouble(), 60_000.0)

    // The pre-reload identity is kept so that a message can be replayed with it below.
    val old = page.instanceId to page.bridgeToken
    runBlocking { controller.reload() }
    assertNotEquals(old.first, page.instanceId)
    events.clear()
    // A rai-ready carrying the old instance id and bridge token must produce no
    // GarsaNorWidgetReady event once reload has issued a new identity.
    page.post(mapOf("name" to "rai-ready", "detail" to null), instanceId = old.first, bridgeToken = old.second)
    // Draining the main looper gives a wrongly accepted message the chance to appear in events
    // before the check.
    idleMain()
    assertTrue(events.none { it is GarsaNorWidgetReady })

    runBlocking { controller.updateTheme(GarsaNorWidgetTheme.Dark) }
    assertEquals("window.__garsaNorUpdateTheme(\"dark\");", page.lastScript)
    // The theme update both evaluates a script in the page and recolors the WebView background to
    // the dark shell color.
    assertEquals(RETURNING_AI_DARK_SHELL_COLOR, shadowOf(webView).backgroundColor)

    // Logout is only meaningful once authenticated, so the test first waits for any asynchronous
    // authentication to finish.
    waitUntil { controller.isAuthenticated }
    runBlocking { controller.logout() }
    assertFalse(controller.isAuthenticated)
    // The logout script checks that the page defines the function before calling it.
    assertEquals("void (window.__garsaNorLogout && window.__garsaNorLogout());", page.lastScript)

    val beforeRetry = page.instanceId
    runBlocking { controller.retry() }
    idleMain()
    // Retry reuses the same WebView but starts a new session, shown by the changed instance id.
    assertSame(webView, view.webView())
    assertNotEquals(beforeRetry, page.instanceId)

    runBlocking { controller.invalidate() }
    assertEquals(GarsaNorWidgetSessionPhase.Invalidated, controller.sessionSnapshot.phase)
    // After invalidation, control calls such as reload are refused with InvalidControllerState.
    assertEquals(GarsaNorWidgetErrorCode.InvalidControllerState, controllerError { controller.reload() })

    val detached = GarsaNorWidgetController()
    // A controller that was never given to a view reports the Detached snapshot and refuses logout
    // with the same code.
    assertEquals(GarsaNorWidgetSessionSnapshot.Detached, detached.sessionSnapshot)
    assertEquals(GarsaNorWidgetErrorCode.InvalidControllerState, controllerError { detached.logout() })
  }

  @Test
  fun systemThemeFollowsTheDevicesNightMode() {
    val view = show()
    assertTrue(view.page.html.contains("data-theme=\"light\""))
    RuntimeEnvironment.setQualifiers("+night")
    // The configuration change must be delivered to the view by hand for it to notice the new
    // night qualifier. The theme is then pushed by script rather than by reloading.
    view.dispatchConfigurationChanged(view.resources.configuration)
    idleMain()
    assertEquals("window.__garsaNorUpdateTheme(\"dark\");", view.page.lastScript)
  }

  @Test
  fun liveUpdatesMakeANewSessionOnlyWhenSomethingChanged() {
    val view = show()
    val webView = view.webView()
    val page = view.page
    val first = page.instanceId
    // An equal configuration keeps the current session, so the instance id is unchanged.
    view.configuration = testConfiguration(service.url)
    idleMain()
    assertEquals(first, page.instanceId)

    // Changing only the locale renders a new document with lang="fr" into the same WebView.
    view.configuration = testConfiguration(service.url).copyWith(locale = "fr")
    idleMain()
    val second = page.instanceId
    assertNotEquals(first, second)
    assertTrue(page.html.contains("<html lang=\"fr\""))
    assertSame(webView, view.webView())

    // Replacing the host callbacks also starts a new session, even though this handler only
    // returns null.
    view.hostCallbacks = mapOf(
      "milestoneCtaClick" to object : GarsaNorHostCallbackHandler {
        override suspend fun handle(request: GarsaNorHostCallbackRequest): Any? = null
      },
    )
    idleMain()
    assertNotEquals(second, page.instanceId)
  }
}
