/*
 * Keeps one access token per session key, with an absolute expiry taken from the clock when the
 * token is stored. A token is handed back only while more than the skew margin of its lifetime
 * remains.
 */
package ai.garsanor.widget.authentication

import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class GarsaNorAccessTokenCache(
  private val clock: GarsaNorClock = GarsaNorClock { System.currentTimeMillis() },
  private val skew: Duration = 30.seconds,
) {
  private val entries = ConcurrentHashMap<String, CachedToken>()

  fun get(sessionKey: String): GarsaNorAccessToken? {
    val entry = entries[sessionKey] ?: return null
    val remaining = entry.expiresAtMillis - clock.nowMillis()
    // Expired entries stay in the map. With the 30 s default, a 60 s token stored at t=0 is
    // returned up to t=29.999 s and is null from t=30 s on.
    return entry.token.takeIf { remaining > skew.inWholeMilliseconds }
  }

  fun put(sessionKey: String, token: GarsaNorAccessToken) {
    entries[sessionKey] = CachedToken(token, clock.nowMillis() + token.expiresIn * 1_000L)
  }

  fun clear(sessionKey: String) {
    entries.remove(sessionKey)
  }

  fun expiresAtMillis(sessionKey: String): Long? = entries[sessionKey]?.expiresAtMillis

  fun clearAll() {
    entries.clear()
  }

  private class CachedToken(val token: GarsaNorAccessToken, val expiresAtMillis: Long)
}
