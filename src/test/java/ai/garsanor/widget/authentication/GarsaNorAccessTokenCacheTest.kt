/*
 * With a controlled clock, a 60 s token put at 1,000 ms expires at 61,000 ms, yet reads as missing
 * from 31,000 ms on, 30 s early; an unknown key also reads as null.
 */
package ai.garsanor.widget.authentication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GarsaNorAccessTokenCacheTest {
  @Test
  fun aTokenWithinTheSkewOfExpiryIsMissing() {
    var now = 1_000L
    val cache = GarsaNorAccessTokenCache(GarsaNorClock { now })
    val token = GarsaNorAccessToken("t1", expiresIn = 60)
    cache.put("session", token)
    assertEquals(61_000L, cache.expiresAtMillis("session"))

    now = 30_999L
    assertEquals(token, cache.get("session"))
    now = 31_000L
    assertNull(cache.get("session"))
    assertNull(cache.get("other"))
  }
}
