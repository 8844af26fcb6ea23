/*
 * Stand-in for the widget maker's sign-in service behind widgetAuthUrl, on the test and example
 * class paths only. It listens on 127.0.0.1 at a free port, and exchanges an embed token for an
 * access token derived from the widget id, embed token and nonce that it received; a missing or
 * blank embed token, or one revoked by the test, is refused with 401.
 */
package ai.garsanor.widget.stubs

import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class GarsaNorAuthServiceStub : AutoCloseable {
  private val server = MockWebServer()
  private val revoked = CopyOnWriteArrayList<String>()

  /** The JSON bodies of the exchanges, in order. */
  val exchanges = CopyOnWriteArrayList<JsonObject>()

  /** The Origin header of each exchange. */
  val origins = CopyOnWriteArrayList<String?>()

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = exchange(request)
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  /** The address to give as endpoints.widgetAuthUrl. */
  val url: URI
    get() = URI("http://127.0.0.1:${server.port}/")

  fun revoke(embedToken: String) {
    revoked += embedToken
  }

  private fun exchange(request: RecordedRequest): MockResponse {
    if (request.method != "POST") return answer(405, """{"message":"Use POST."}""")
    val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()) as JsonObject }.getOrNull()
      ?: return answer(400, """{"message":"The body must be a JSON object."}""")
    exchanges += body
    origins += request.getHeader("Origin")
    val widgetId = body.string("widgetId").orEmpty()
    val embedToken = body.string("embedToken").orEmpty()
    val nonce = body.string("nonce").orEmpty()
    if (embedToken.isBlank() || embedToken in revoked) {
      return answer(401, """{"message":"The embed token was not accepted."}""")
    }
    return answer(200, """{"accessToken":"${accessTokenFor(widgetId, embedToken, nonce)}","expiresIn":3600}""")
  }

  private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

  private fun answer(status: Int, json: String) =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json)

  override fun close() {
    server.shutdown()
  }

  companion object {
    /** The access token that the service issues for these values. */
    fun accessTokenFor(widgetId: String, embedToken: String, nonce: String): String {
      val digest = MessageDigest.getInstance("SHA-256").digest("$widgetId\n$embedToken\n$nonce".toByteArray())
      return "at-" + digest.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }.take(40)
    }
  }
}
