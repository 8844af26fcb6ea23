/*
 * Tests the JSON helpers: checking values before encoding, plain, script-safe and key-sorted
 * encoding, and redacting secrets in text and in error strings.
 */
package ai.garsanor.widget.errors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class GarsaNorJsonTest {
  private fun refused(value: Any?): String =
    assertThrows(GarsaNorWidgetError::class.java) { validateGarsaNorJsonValue(value) }.message!!

  /**
   * Wraps null in depth nested lists; for example, nested(2) is listOf(listOf(null)).
   */
  private fun nested(depth: Int): Any? = (1..depth).fold(null as Any?) { inner, _ -> listOf(inner) }

  @Test
  fun validationRefusesNonFiniteNumbersNonStringKeysAndDeepNesting() {
    assertEquals("JSON-compatible numbers must be finite.", refused(Double.NaN))
    assertEquals("JSON-compatible numbers must be finite.", refused(listOf(Float.POSITIVE_INFINITY)))
    assertEquals("JSON-compatible maps must use string keys.", refused(mapOf(1 to "a")))
    // Depth 64 passes and is returned unchanged, while 65 is refused.
    assertEquals(nested(64), validateGarsaNorJsonValue(nested(64)))
    assertEquals("JSON-compatible values cannot exceed the maximum nesting depth.", refused(nested(65)))
  }

  @Test
  fun encodingEscapesAndKeepsScriptsClosed() {
    // Quotes, backslashes, newlines and control characters such as U+0001 are escaped; integers
    // and doubles keep their form.
    assertEquals("""{"a":"q\"\\\n\u0001","n":[1,2.5,true,null]}""", encodeGarsaNorJson(mapOf("a" to "q\"\\\n\u0001", "n" to listOf(1, 2.5, true, null))))
    val script = encodeGarsaNorJsonForScript(listOf("</script>&\u2028"))
    assertEquals("""["\u003C/script\u003E\u0026\u2028"]""", script)
    assertFalse(script.contains("</script>"))
    // The backslash is doubled but the slash is left as it is.
    assertEquals("""["a\\/b"]""", encodeGarsaNorJsonForScript(listOf("a\\/b")))
    // Keys are sorted at every map level, while lists keep their order.
    assertEquals("""{"a":{"c":2,"d":[1]},"b":1}""", jsonStableString(mapOf("b" to 1, "a" to mapOf("d" to listOf(1), "c" to 2))))
  }

  @Test
  fun redactionHidesTokensBearerValuesAndRequestBodies() {
    assertEquals("""{"embedToken":"[REDACTED]","x":1}""", redactGarsaNorSecrets("""{"embedToken":"abc","x":1}"""))
    // Both token=value and accessToken: "quoted value" become key=[REDACTED].
    assertEquals("failed token=[REDACTED]; accessToken=[REDACTED]", redactGarsaNorSecrets("failed token=abc; accessToken: \"q w\""))
    // Authorization values and bearer values are hidden whatever their case, and the output spells
    // Bearer capitalised.
    assertEquals("Authorization=[REDACTED], sent Bearer [REDACTED]", redactGarsaNorSecrets("Authorization: Bearer xyz, sent bearer uvw"))
    // The request body phrase is replaced up to the comma.
    assertEquals("[REDACTED], then", redactGarsaNorSecrets("request body: secret-stuff, then"))
    // toString redacts the message and the hint, and shows the code as authenticationFailed.
    assertEquals(
      "GarsaNorWidgetError(authenticationFailed: failed token=[REDACTED] statusCode=401 hint=Bearer [REDACTED])",
      GarsaNorWidgetError(GarsaNorWidgetErrorCode.AuthenticationFailed, "failed token=abc", 401, "bearer x").toString(),
    )
  }
}
