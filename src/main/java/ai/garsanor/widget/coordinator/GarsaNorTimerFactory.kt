/*
 * Runs a callback after a delay; the returned handle cancels it.
 */
package ai.garsanor.widget.coordinator

import kotlin.time.Duration

interface GarsaNorTimerFactory {
    fun start(delay: Duration, callback: () -> Unit): GarsaNorTimerHandle
}
