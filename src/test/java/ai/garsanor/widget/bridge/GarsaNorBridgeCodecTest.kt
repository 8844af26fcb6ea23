/*
 * Tests the codec that turns page envelopes into typed messages and host answers into scripts.
 * Each envelope holds version, instanceId, bridgeToken, an optional requestId and a body. The
 * body's shape picks the kind: a type field means authenticate, callbackName means a host
 * callback, and name with detail means an event. The codec keeps pending request ids between
 * calls, so the decodes within one test depend on their order.
 */
package ai.garsanor.widget.bridge

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.errors.encodeGarsaNorJson
import ai.garsanor.widget.events.GarsaNorWidgetCustomEvent
import ai.garsanor.widget.events.GarsaNorWidgetErrorEvent
import ai.garsanor.widget.events.GarsaNorWidgetEvent
import ai.garsanor.widget.events.GarsaNorWidgetExternalNavigationRequested
import ai.garsanor.widget.events.GarsaNorWidgetHeightChanged
import ai.garsanor.widget.events.GarsaNorWidgetLoggedOut
import ai.garsanor.widget.events.GarsaNorWidgetMounted
import ai.garsanor.widget.events.GarsaNorWidgetReady
import ai.garsanor.widget.events.GarsaNorWidgetSessionExpired
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GarsaNorBridgeCodecTest {
  /**
   * Must match the instanceId and bridgeToken that envelope() writes, or decode returns null.
   */
  private val identity = GarsaNorBridgeIdentity("instance-1", "token-1")
  /**
   * Only storePurchaseSuccess may be called back, and messages over 4,096 bytes are refused.
   */
  private val codec = GarsaNorBridgeCodec(identity, setOf("storePurchaseSuccess"), messageLimitBytes = 4_096)

  /** An envelope as the rendered script's post() writes it. */
  private fun envelope(body: Any?, requestId: String? = null, version: Any = 1, instanceId: String = "instance-1"): String =
    encodeGarsaNorJson(
      listOfNotNull(
        "version" to version,
        "instanceId" to instanceId,
        "bridgeToken" to "token-1",
        requestId?.let { "requestId" to it },
        "body" to body,
      ).toMap(),
    )

  /**
   * Decodes a name and detail body and unwraps the event; the cast fails if the codec returned
   * another kind.
   */
  private fun event(name: String, detail: Any?): GarsaNorWidgetEvent =
    (codec.decode(envelope(mapOf("name" to name, "detail" to detail))) as GarsaNorEventBridgeMessage).event

  /**
   * Returns the error that decode throws; the test fails if decode returns normally.
   */
  private fun refusal(raw: String): GarsaNorWidgetError = assertThrows(GarsaNorWidgetError::class.java) { codec.decode(raw) }

  @Test
  fun decodesEachKindAndDropsAnotherIdentity() {
    val authenticate = codec.decode(envelope(mapOf("type" to "authenticate"), "a1"))
    assertEquals("a1", (authenticate as GarsaNorAuthenticateRequest).requestId)

    // Whole numbers in the payload come back as Long, so count 2 compares equal to 2L.
    val callback = codec.decode(envelope(mapOf("callbackName" to "storePurchaseSuccess", "payload" to mapOf("sku" to "gold", "count" to 2)), "c1"))
    callback as GarsaNorHostCallbackBridgeRequest
    assertEquals("c1", callback.requestId)
    assertEquals("storePurchaseSuccess", callback.request.name)
    assertEquals(mapOf("sku" to "gold", "count" to 2L), callback.request.payload)

    assertTrue(event("rai-ready", null) is GarsaNorWidgetReady)
    // Another instanceId is dropped as null rather than refused with an error.
    assertNull(codec.decode(envelope(mapOf("type" to "authenticate"), "a2", instanceId = "instance-2")))
  }

  @Test
  fun refusesMalformedAndExcessMessages() {
    // An envelope with version 2 is refused as BridgeProtocolFailed.
    assertEquals(GarsaNorWidgetErrorCode.BridgeProtocolFailed, refusal(envelope(mapOf("name" to "rai-ready"), version = 2)).code)
    // A detail of 5,000 characters pushes the envelope past the 4,096 byte limit.
    assertEquals("Bridge message exceeded the size limit.", refusal(envelope(mapOf("name" to "x", "detail" to "y".repeat(5_000)))).message)

    // An id stays pending until releaseRequestId, so same is refused before its release and
    // accepted again after it.
    codec.decode(envelope(mapOf("type" to "authenticate"), "same"))
    assertEquals("Bridge request identifier was duplicated.", refusal(envelope(mapOf("type" to "authenticate"), "same")).message)
    codec.releaseRequestId("same")
    codec.decode(envelope(mapOf("type" to "authenticate"), "same"))
    (1 until 64).forEach { codec.decode(envelope(mapOf("type" to "authenticate"), "id-$it")) }
    // same plus id-1 through id-63 are still pending, which makes 64, so id-64 goes over the cap.
    assertEquals("Too many pending bridge requests.", refusal(envelope(mapOf("type" to "authenticate"), "id-64")).message)

    // A callback name outside the allowlist is refused as CallbackFailed, not dropped.
    val notAllowed = refusal(envelope(mapOf("callbackName" to "deleteAccount", "payload" to null), "c2"))
    assertEquals(GarsaNorWidgetErrorCode.CallbackFailed, notAllowed.code)
    // Event bodies must not come with a requestId.
    assertEquals("Widget events cannot include request identifiers.", refusal(envelope(mapOf("name" to "rai-ready", "detail" to null), "e1")).message)
  }

  @Test
  fun mapsEventNamesToTypedEvents() {
    assertTrue(event("rai-mounted", null) is GarsaNorWidgetMounted)
    // A height may come as a bare number or as a map holding height; both become a Double.
    assertEquals(240.0, (event("rai-height-change", 240) as GarsaNorWidgetHeightChanged).height, 0.0)
    assertEquals(300.5, (event("rai-height-change", mapOf("height" to 300.5)) as GarsaNorWidgetHeightChanged).height, 0.0)
    // Error event messages are redacted, so token=abc becomes token=[REDACTED], and the code is
    // JavaScriptRuntimeFailed.
    val error = (event("javascript-error", mapOf("message" to "failed with token=abc")) as GarsaNorWidgetErrorEvent).error
    assertEquals(GarsaNorWidgetErrorCode.JavaScriptRuntimeFailed, error.code)
    assertEquals("failed with token=[REDACTED]", error.message)
    assertTrue(event("rai-error", mapOf("message" to "x")) is GarsaNorWidgetErrorEvent)
    assertTrue(event("rai-logout", null) is GarsaNorWidgetLoggedOut)
    assertTrue(event("rai-session-expired", null) is GarsaNorWidgetSessionExpired)
    val navigation = event("rai-external-navigation", mapOf("url" to "https://shop.example.test/item")) as GarsaNorWidgetExternalNavigationRequested
    assertEquals("https://shop.example.test/item", navigation.uri.toString())
    // A name with no mapping becomes a custom event that keeps its detail, with numbers again as
    // Long.
    val custom = event("rai-level-up", mapOf("level" to 3)) as GarsaNorWidgetCustomEvent
    assertEquals("rai-level-up" to mapOf("level" to 3L), custom.name to custom.detail)

    // A height that is not numeric, and a navigation event without a url, are refused.
    assertEquals(GarsaNorWidgetErrorCode.BridgeProtocolFailed, refusal(envelope(mapOf("name" to "rai-height-change", "detail" to "tall"))).code)
    refusal(envelope(mapOf("name" to "rai-external-navigation", "detail" to null)))
  }

  @Test
  fun responseScriptDecodesBackToItsJson() {
    // The value holds a quote and a closing script tag that must survive the round trip.
    val script = codec.successResponseScript("r1", mapOf("token" to "t\"</script>", "expiresIn" to 60))
    // The response JSON is passed Base64 encoded inside the resolve call, and the regex pulls out
    // that argument.
    val encoded = Regex("""^window\.__garsaNorResolveBridge\("(.*)"\);$""").find(script)!!.groupValues[1]
    // Decoded, the JSON wraps the value with version 1, the requestId and ok true.
    assertEquals(
      """{"version":1,"requestId":"r1","ok":true,"value":{"token":"t\"</script>","expiresIn":60}}""",
      String(Base64.getDecoder().decode(encoded)),
    )
  }
}
