/*
 * Tests how the navigation policy sorts a URL and its frame into Allow, Reject or Delegate. The
 * configuration is https-only, with localhost as an extra allowed host.
 */
package ai.garsanor.widget.navigation

import ai.garsanor.widget.configuration.GarsaNorWidgetEndpoints
import ai.garsanor.widget.navigation.GarsaNorNavigationAction.Allow
import ai.garsanor.widget.navigation.GarsaNorNavigationAction.Delegate
import ai.garsanor.widget.navigation.GarsaNorNavigationAction.Reject
import ai.garsanor.widget.testConfiguration
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Test

class GarsaNorNavigationPolicyTest {
  private val configuration = testConfiguration().copyWith(
    endpoints = GarsaNorWidgetEndpoints(URI("https://auth.example.test"), URI("https://api.example.test")),
    allowedNavigationHosts = setOf("localhost"),
    debug = false,
  )

  private fun GarsaNorNavigationPolicy.decisions(vararg uris: Pair<String, Boolean>) =
    uris.map { (uri, mainFrame) -> decide(URI(uri), mainFrame) }

  @Test
  fun decidesBySchemeHostAndFrame() {
    val policy = GarsaNorNavigationPolicy(configuration)
    // about:blank is allowed, but about:srcdoc and mailto are rejected. Configured hosts match in
    // any case and in either frame. An unknown host is delegated from the main frame but rejected
    // in a subframe. http to localhost is rejected while debug is off.
    assertEquals(
      listOf(Allow, Reject, Reject, Allow, Allow, Delegate, Reject, Reject),
      policy.decisions(
        "about:blank" to true,
        "about:srcdoc" to true,
        "mailto:help@example.test" to true,
        "https://WIDGETS.example.test/next" to true,
        "https://api.example.test/frame" to false,
        "https://shop.example.test/" to true,
        "https://shop.example.test/" to false,
        "http://localhost:8080/" to true,
      ),
    )
    // With debug on, http to localhost is allowed, yet http to widgets.example.test is still
    // rejected.
    assertEquals(Allow, GarsaNorNavigationPolicy(configuration.copyWith(debug = true)).decide(URI("http://localhost:8080/"), true))
    assertEquals(Reject, GarsaNorNavigationPolicy(configuration.copyWith(debug = true)).decide(URI("http://widgets.example.test/"), true))
  }
}
