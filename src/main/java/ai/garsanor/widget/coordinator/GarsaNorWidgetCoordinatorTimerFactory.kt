/*
 * Each start creates its own daemon java.util.Timer, which runs the callback once on the timer
 * thread. Negative delays are clamped to zero, and the handle cancels the whole Timer.
 */
package ai.garsanor.widget.coordinator

import java.util.Timer
import java.util.TimerTask
import kotlin.time.Duration

internal object GarsaNorWidgetCoordinatorTimerFactory : GarsaNorTimerFactory {
    override fun start(delay: Duration, callback: () -> Unit): GarsaNorTimerHandle {
        val timer = Timer("garsanor-widget-ready", true)
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    callback()
                }
            },
            delay.inWholeMilliseconds.coerceAtLeast(0),
        )
        return GarsaNorTimerHandle(timer::cancel)
    }
}
