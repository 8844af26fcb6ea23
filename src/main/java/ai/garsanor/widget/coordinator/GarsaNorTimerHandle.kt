/*
 * Single-method cancel hook, so a lambda or method reference can implement it.
 */
package ai.garsanor.widget.coordinator

fun interface GarsaNorTimerHandle {
    fun cancel()
}
