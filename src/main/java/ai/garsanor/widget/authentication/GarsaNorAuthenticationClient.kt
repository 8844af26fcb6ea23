package ai.garsanor.widget.authentication

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.errors.redactGarsaNorSecrets
import java.security.SecureRandom
import java.util.concurrent.RejectedExecutionException
import okhttp3.OkHttpClient

fun scheduleOwnedConnectionPoolEviction(client: OkHttpClient) {
  val pool = client.connectionPool
  try {
    // Eviction runs on the dispatcher's executor, not on the calling thread. Runtime failures
    // during eviction are dropped.
    client.dispatcher.executorService.execute {
      try {
        pool.evictAll()
      } catch (_: RuntimeException) {
      }
    }
  } catch (_: RejectedExecutionException) {
    // The dispatcher no longer accepts work; eviction is skipped.
  }
}

/**
 * timedOut wins when both flags are set. Passing neither flag throws IllegalStateException.
 */
private fun abortError(timedOut: Boolean, cancelled: Boolean): GarsaNorWidgetError {
  if (timedOut) {
    return GarsaNorWidgetError(GarsaNorWidgetErrorCode.AuthenticationTimeout, "Authentication timed out.")
  }
  check(cancelled) { "An authentication abort must be a timeout or cancellation." }
  return GarsaNorWidgetError(GarsaNorWidgetErrorCode.Cancelled, "Authentication was cancelled.")
}

/**
 * Non-strings and blank strings become null. Any other value is passed through secret redaction.
 */
private fun safeString(value: Any?): String? =
  if (value is String && value.trim().isNotEmpty()) redactGarsaNorSecrets(value) else null

// Random version 4 UUID in its canonical hyphenated text form.
fun defaultNonce(): String {
  val bytes = ByteArray(16)
  SecureRandom().nextBytes(bytes)
  // Sets the version nibble to 4 and the variant bits to binary 10, as a version 4 UUID requires.
  bytes[6] = (bytes[6].toInt() and 0x0f or 0x40).toByte()
  bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
  // Each byte becomes two lowercase hex digits, 32 in all, which are then split into groups of
  // 8-4-4-4-12.
  val hex = bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
  return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
}
