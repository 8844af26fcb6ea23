/*
 * Turns raw JSON strings from the widget page into typed bridge messages, and turns host replies
 * into JavaScript that resolves the page's request. Decoding checks size, exact envelope keys and
 * version 1, then this session's instance id and bridge token. A message for another session gives
 * null; a malformed one throws. Authenticate and callback messages reserve their request id in a
 * set shared with releaseRequestId. Ids stay reserved until released, so ids that are never
 * released fill the 64-slot cap.
 */
package ai.garsanor.widget.bridge

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.errors.encodeGarsaNorJson
import ai.garsanor.widget.errors.redactGarsaNorSecrets
import ai.garsanor.widget.errors.validateGarsaNorJsonValue
import ai.garsanor.widget.events.GarsaNorHostCallbackRequest
import ai.garsanor.widget.events.GarsaNorWidgetCustomEvent
import ai.garsanor.widget.events.GarsaNorWidgetErrorEvent
import ai.garsanor.widget.events.GarsaNorWidgetEvent
import ai.garsanor.widget.events.GarsaNorWidgetExternalNavigationRequested
import ai.garsanor.widget.events.GarsaNorWidgetHeightChanged
import ai.garsanor.widget.events.GarsaNorWidgetLoggedOut
import ai.garsanor.widget.events.GarsaNorWidgetMounted
import ai.garsanor.widget.events.GarsaNorWidgetReady
import ai.garsanor.widget.events.GarsaNorWidgetSessionExpired
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.longOrNull

class GarsaNorBridgeCodec(
  private val identity: GarsaNorBridgeIdentity,
  callbackNames: Set<String> = emptySet(),
  private val messageLimitBytes: Int = 262_144,
  private val responseLimitBytes: Int = 262_144,
) {
  private val callbackNames = callbackNames.toSet()
  /**
   * Holds ids reserved by decode and not yet released, in insertion order; it is guarded by this
   * instance's monitor through the two synchronized members.
   */
  private val activeRequestIds = linkedSetOf<String>()

  fun decode(raw: String): GarsaNorBridgeMessage? {
    // The limit counts UTF-8 bytes, not characters. With the default 262,144, a string of 100,000
    // three-byte characters (300,000 bytes) is rejected.
    if (raw.toByteArray(Charsets.UTF_8).size > messageLimitBytes)
      throw protocol("Bridge message exceeded the size limit.")
    val envelope = decodeObject(raw)
    requireExactKeys(
      envelope,
      required = setOf("version", "instanceId", "bridgeToken", "body"),
      optional = setOf("requestId"),
      "Bridge envelope shape was invalid.",
    )
    // The version is checked before identity, so a wrong version throws even for a message meant
    // for another session.
    if (!isVersionOne(envelope["version"]))
      throw protocol("Bridge envelope did not match this widget session.")
    // Messages addressed to another widget session are ignored.
    if (envelope["instanceId"] != identity.instanceId || envelope["bridgeToken"] != identity.bridgeToken)
      return null
    val body =
      (envelope["body"] as? Map<*, *>)
        ?.entries
        ?.associate { (key, value) -> (key as? String ?: throw protocol("Bridge body was malformed.")) to value }
        ?: throw protocol("Bridge body was malformed.")
    val requestId = envelope["requestId"]
    return when {
      // The type check comes first, so a body with type authenticate and any extra key is
      // malformed rather than read as a callback or event. A body with another type and neither
      // callbackName nor name ends as unknown.
      body["type"] == "authenticate" -> {
        requireExactKeys(body, setOf("type"), message = "Authentication bridge body was malformed.")
        GarsaNorAuthenticateRequest(reserveRequestId(requestId))
      }
      // The allowlist is checked and the payload validated before the id is reserved, so a
      // rejected callback leaves no id pending. An unknown name fails with CallbackFailed, not a
      // protocol error.
      body.containsKey("callbackName") -> {
        requireExactKeys(body, setOf("callbackName", "payload"), message = "Callback bridge body was malformed.")
        val name =
          (body["callbackName"] as? String)?.takeIf(callbackNames::contains)
            ?: throw GarsaNorWidgetError(
              GarsaNorWidgetErrorCode.CallbackFailed,
              "The widget requested a callback that is not allowlisted.",
            )
        val payload = validateGarsaNorJsonValue(body["payload"])
        GarsaNorHostCallbackBridgeRequest(
          reserveRequestId(requestId),
          GarsaNorHostCallbackRequest(name, payload),
        )
      }
      body.containsKey("name") -> {
        requireExactKeys(body, setOf("name", "detail"), message = "Event bridge body was malformed.")
        if (requestId != null) throw protocol("Widget events cannot include request identifiers.")
        GarsaNorEventBridgeMessage(eventFromBody(body))
      }
      else -> throw protocol("Bridge body type is unknown.")
    }
  }

  /**
   * Frees an id so it counts against neither the 64 cap nor the duplicate check; an unknown id is
   * ignored.
   */
  @Synchronized fun releaseRequestId(requestId: String) {
    activeRequestIds.remove(requestId)
  }

  fun successResponseScript(requestId: String, value: Any?): String =
    responseScript(linkedMapOf("version" to 1, "requestId" to requestId, "ok" to true, "value" to validateGarsaNorJsonValue(value)))

  fun errorResponseScript(requestId: String, error: GarsaNorWidgetError): String =
    responseScript(linkedMapOf("version" to 1, "requestId" to requestId, "ok" to false, "error" to error.message.orEmpty()))

  /**
   * Every required key must be present, and no key outside required plus optional may appear. For
   * example, an authenticate body with type and extra fails on extra.
   */
  private fun requireExactKeys(value: Map<String, Any?>, required: Set<String>, optional: Set<String> = emptySet(), message: String) {
    val allowed = required + optional
    if (value.keys.containsAll(required) && value.keys.all(allowed::contains)) return
    throw protocol(message)
  }

  /**
   * Any parse or conversion failure, or a top level that is not an object, becomes the generic
   * invalid-JSON protocol error.
   */
  private fun decodeObject(raw: String): Map<String, Any?> = try {
    (jsonToKotlin(JSON.parseToJsonElement(raw)) as? Map<*, *>)?.entries?.associate { (key, rawValue) ->
      (key as? String ?: throw protocol("Bridge message was not valid JSON.")) to rawValue
    } ?: throw protocol("Bridge message was not valid JSON.")
  } catch (error: GarsaNorWidgetError) {
    // Protocol errors raised inside the try are rethrown as they are, not caught by the generic
    // handler below.
    throw error
  } catch (_: Exception) {
    throw protocol("Bridge message was not valid JSON.")
  }

  // Request ids must be non-empty printable ASCII of at most 128 characters and unique among pending requests.
  @Synchronized private fun reserveRequestId(requestId: Any?) =
    (requestId as? String)
      ?.takeIf { id -> id.isNotEmpty() && id.length <= 128 && id.all { it in ' '..'~' } }
      ?.also {
        // At the 64-id cap, an id that is already pending skips this check, so it is reported as
        // duplicated rather than as too many.
        if (activeRequestIds.size >= 64 && !activeRequestIds.contains(it))
          throw protocol("Too many pending bridge requests.")
        if (!activeRequestIds.add(it)) throw protocol("Bridge request identifier was duplicated.")
      } ?: throw protocol("Bridge request identifier was invalid.")

  private fun responseScript(response: Map<String, Any?>): String {
    // Base64 keeps any quote or backslash in the JSON from breaking the string literal in the
    // script.
    val encoded = encodeBase64(encodeGarsaNorJson(response).toByteArray(Charsets.UTF_8))
    // The limit applies to the Base64 text, four characters per three bytes. At the default
    // 262,144, a reply of more than 196,608 JSON bytes is rejected.
    if (encoded.length > responseLimitBytes) throw protocol("Bridge response exceeded the size limit.")
    return "window.__garsaNorResolveBridge(\"$encoded\");"
  }

  companion object {
    private val JSON = Json { ignoreUnknownKeys = true }
  }
}

private fun protocol(message: String): GarsaNorWidgetError =
  GarsaNorWidgetError(GarsaNorWidgetErrorCode.BridgeProtocolFailed, message)

/** Only the number 1 passes; the string "1" does not. */
private fun isVersionOne(value: Any?): Boolean = value is Number && value.toDouble() == 1.0

/** Integral numbers become Long and other numbers Double, as validateGarsaNorJsonValue accepts. */
private fun jsonToKotlin(element: JsonElement): Any? = when (element) {
  is JsonNull -> null
  is JsonObject -> element.mapValuesTo(linkedMapOf()) { (_, value) -> jsonToKotlin(value) }
  is JsonArray -> element.map(::jsonToKotlin)
  is JsonPrimitive -> when {
    // Quoted values stay strings. Unquoted ones try boolean, then Long, then Double, so 3 becomes
    // Long 3, 2.5 becomes Double 2.5, and 1.0 becomes Double 1.0, which isVersionOne still
    // accepts.
    element.isString -> element.content
    else -> element.booleanOrNull ?: element.longOrNull ?: element.double
  }
}

/** Standard Base64, which the page decodes with atob. */
private fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/** Maps the event names that the rendered page forwards to the typed events. */
private fun eventFromBody(body: Map<String, Any?>): GarsaNorWidgetEvent {
  val name = body["name"] as? String ?: throw protocol("Event bridge body was malformed.")
  val detail = body["detail"]
  val detailMap = detail as? Map<*, *>
  // Height takes a bare number or an object with a numeric height, so 120 and {height: 120} both
  // give 120.0. Error messages are redacted, navigation needs a parseable URI, and unknown names
  // become custom events with their raw detail.
  return when (name) {
    "rai-mounted" -> GarsaNorWidgetMounted()
    "rai-ready" -> GarsaNorWidgetReady()
    "rai-height-change" -> GarsaNorWidgetHeightChanged(
      ((detail as? Number) ?: (detailMap?.get("height") as? Number))?.toDouble()
        ?: throw protocol("Height change detail was malformed."),
    )
    "rai-error", "javascript-error" -> GarsaNorWidgetErrorEvent(
      GarsaNorWidgetError(
        GarsaNorWidgetErrorCode.JavaScriptRuntimeFailed,
        redactGarsaNorSecrets(detailMap?.get("message") as? String ?: throw protocol("Error detail was malformed.")),
      ),
    )
    "rai-logout" -> GarsaNorWidgetLoggedOut()
    "rai-session-expired" -> GarsaNorWidgetSessionExpired()
    "rai-external-navigation" -> GarsaNorWidgetExternalNavigationRequested(
      (detailMap?.get("url") as? String)?.let { runCatching { URI(it) }.getOrNull() }
        ?: throw protocol("External navigation detail was malformed."),
    )
    else -> GarsaNorWidgetCustomEvent(name, detail)
  }
}
