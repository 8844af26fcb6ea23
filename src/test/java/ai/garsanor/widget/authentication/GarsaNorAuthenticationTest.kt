/*
 * Tests the token request path: from the page, through the embed token provider and the auth
 * service exchange, into the cache. Each failure must be both answered to the page and reported
 * through onError with the matching error code.
 */
package ai.garsanor.widget.authentication

import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.GarsaNorWidgetEndpoints
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.stubs.GarsaNorAuthServiceStub
import ai.garsanor.widget.WidgetViewTest
import ai.garsanor.widget.answerTo
import ai.garsanor.widget.testConfiguration
import java.net.URI
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class GarsaNorAuthenticationTest : WidgetViewTest() {
  private fun page(configuration: GarsaNorWidgetConfiguration, provider: GarsaNorEmbedTokenProvider?) =
    show(configuration, provider).page

  @Test
  fun answersTheTokenRequestWithTheServiceTokenAndCachesIt() {
    val page = page(testConfiguration(service.url), GarsaNorEmbedTokenProvider { "embed-1" })

    // The exchange carries widgetId, embedToken and a nonce, sent from clientOrigin. The expected
    // access token is recomputed from those three values with the stub's own helper.
    val answer = page.answerTo(page.requestToken())
    val exchange = service.exchanges.single()
    assertEquals("widget-12345", exchange["widgetId"]!!.jsonPrimitive.content)
    assertEquals("embed-1", exchange["embedToken"]!!.jsonPrimitive.content)
    assertEquals("https://app.example.test", service.origins.single())
    val token = GarsaNorAuthServiceStub.accessTokenFor("widget-12345", "embed-1", exchange["nonce"]!!.jsonPrimitive.content)
    val value = answer["value"]!!.jsonObject
    assertEquals(token, value["token"]!!.jsonPrimitive.content)
    assertEquals(3600, value["expiresIn"]!!.jsonPrimitive.int)

    // The second request is served from the cache: the same token comes back and the service still
    // saw a single exchange.
    val again = page.answerTo(page.requestToken())
    assertEquals(token, again["value"]!!.jsonObject["token"]!!.jsonPrimitive.content)
    assertEquals(1, service.exchanges.size)
  }

  private fun failure(
    code: GarsaNorWidgetErrorCode,
    configuration: GarsaNorWidgetConfiguration,
    provider: GarsaNorEmbedTokenProvider?,
  ): GarsaNorWidgetError {
    // errors persists across calls within one test, so it is cleared to let single() see only this
    // failure.
    errors.clear()
    val page = page(configuration, provider)
    val answer = page.answerTo(page.requestToken())
    // A failed answer carries ok false and the same message that reached onError.
    assertEquals(false, answer["ok"]!!.jsonPrimitive.boolean)
    val error = errors.single()
    assertEquals(code, error.code)
    assertEquals(error.message, answer["error"]!!.jsonPrimitive.content)
    return error
  }

  @Test
  fun answersEachFailureToThePageAndReportsIt() {
    val configuration = testConfiguration(service.url)
    // A null provider, a provider that throws and a blank token all give TokenProviderFailed.
    failure(GarsaNorWidgetErrorCode.TokenProviderFailed, configuration, null)
    failure(GarsaNorWidgetErrorCode.TokenProviderFailed, configuration) { error("no token") }
    failure(GarsaNorWidgetErrorCode.TokenProviderFailed, configuration) { "  " }

    // After revoke, the service refuses this embed token; the error carries status 401 and a hint.
    service.revoke("revoked")
    val refused = failure(GarsaNorWidgetErrorCode.AuthenticationFailed, configuration) { "revoked" }
    assertEquals(401, refused.statusCode)
    assertEquals("The embed token was not accepted.", refused.hint)

    // This server replies with expiresIn 0, which the client reports as
    // MalformedAuthenticationResponse.
    MockWebServer().use { malformed ->
      malformed.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"accessToken":"a","expiresIn":0}""")
      }
      val endpoints = GarsaNorWidgetEndpoints(URI(malformed.url("/").toString()), URI("https://api.example.test"))
      failure(GarsaNorWidgetErrorCode.MalformedAuthenticationResponse, configuration.copyWith(endpoints = endpoints)) { "embed-1" }
    }

    // A one-second authentication timeout against a provider that waits ten seconds gives
    // AuthenticationTimeout.
    failure(GarsaNorWidgetErrorCode.AuthenticationTimeout, configuration.copyWith(authenticationTimeout = 1.seconds)) {
      delay(10_000)
      "embed-1"
    }
  }
}
