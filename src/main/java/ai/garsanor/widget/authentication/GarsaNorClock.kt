/*
 * Supplies the current time in milliseconds; the token cache measures expiry against it.
 */
package ai.garsanor.widget.authentication

fun interface GarsaNorClock {
  fun nowMillis(): Long
}
