/*
 * Supplies the current platform brightness on each call to current().
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.rendering.GarsaNorPlatformBrightness

internal fun interface GarsaNorPlatformBrightnessProvider {
    fun current(): GarsaNorPlatformBrightness
}
