/*
 * Stand-in for the widget page (the widget maker's web runtime), on the test class path only.
 * Robolectric's WebView runs no script, so this reads the bridge identity from the document that the
 * library loaded, posts the envelopes that the rendered script would post, from the document's
 * origin as a main frame, and decodes the answers that the library evaluates in the page.
 */
package ai.garsanor.widget.stubs

import ai.garsanor.widget.configuration.uriOrigin
import ai.garsanor.widget.errors.encodeGarsaNorJson
import android.webkit.WebView
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf

class GarsaNorWidgetPageStub(private val webView: WebView) {
  private var requestCount = 0

  private val document
    get() = checkNotNull(shadowOf(webView).lastLoadDataWithBaseURL) { "The library loaded no document." }

  val baseUrl: String
    get() = document.baseUrl

  val html: String
    get() = document.data

  /** The origin of the loaded document, which the page's messages come from. */
  val origin: String
    get() = uriOrigin(URI(baseUrl))

  val instanceId: String
    get() = scriptConstant("instanceId")

  val bridgeToken: String
    get() = scriptConstant("bridgeToken")

  /** The last script that the library evaluated in the page. */
  val lastScript: String?
    get() = shadowOf(webView).lastEvaluatedJavascript

  /** Forwards a widget event, as the rendered script's document listeners do. */
  fun dispatchEvent(name: String, detail: Any? = null): Boolean = post(mapOf("name" to name, "detail" to detail))

  /** The fetch of rai-native-auth://token; returns the request id. */
  fun requestToken(): String = request(mapOf("type" to "authenticate"))

  /** A registered callback called by the widget; returns the request id. */
  fun callHost(callbackName: String, payload: Any?): String =
    request(mapOf("callbackName" to callbackName, "payload" to payload))

  fun request(body: Map<String, Any?>): String {
    requestCount += 1
    val requestId = "request-$requestCount"
    post(body, requestId)
    return requestId
  }

  /**
   * Posts one envelope through the GarsaNorAndroidBridge object. Returns false when the device
   * delivered it to no listener.
   */
  fun post(
    body: Any?,
    requestId: String? = null,
    instanceId: String = this.instanceId,
    bridgeToken: String = this.bridgeToken,
    origin: String = this.origin,
    isMainFrame: Boolean = true,
    version: Any = 1,
  ): Boolean {
    val envelope = linkedMapOf<String, Any?>("version" to version, "instanceId" to instanceId, "bridgeToken" to bridgeToken)
    // JSON.stringify leaves an undefined requestId out.
    requestId?.let { envelope["requestId"] = it }
    envelope["body"] = body
    return ShadowWebViewCompat.postMessage(webView, BRIDGE_NAME, encodeGarsaNorJson(envelope), origin, isMainFrame)
  }

  /** The answer in the last evaluated script, as window.__garsaNorResolveBridge decodes it. */
  fun lastAnswer(): JsonObject? {
    val encoded = ANSWER.find(lastScript ?: return null)?.groupValues?.get(1) ?: return null
    return Json.parseToJsonElement(String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)).jsonObject
  }

  private fun scriptConstant(name: String): String {
    val literal = checkNotNull(Regex("const $name = (\"[^\"]*\");").find(html)) { "The document has no $name." }
    return Json.parseToJsonElement(literal.groupValues[1]).jsonPrimitive.content
  }

  companion object {
    const val BRIDGE_NAME = "GarsaNorAndroidBridge"
    private val ANSWER = Regex("""^window\.__garsaNorResolveBridge\("([A-Za-z0-9+/=]*)"\);$""")
  }
}
