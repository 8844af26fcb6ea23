/*
 * Turns a configured widget theme into a concrete Light or Dark theme and picks the shell
 * background color for it. Only System depends on platform brightness, and any brightness other
 * than Dark resolves to Light.
 */
package ai.garsanor.widget.rendering

import ai.garsanor.widget.configuration.GarsaNorWidgetTheme

public const val RETURNING_AI_LIGHT_SHELL_COLOR: Int = 0xFFFFFFFF.toInt()
public const val RETURNING_AI_DARK_SHELL_COLOR: Int = 0xFF111827.toInt()

public fun resolveGarsaNorWidgetTheme(
    theme: GarsaNorWidgetTheme,
    platformBrightness: GarsaNorPlatformBrightness,
): GarsaNorWidgetTheme = when (theme) {
    GarsaNorWidgetTheme.Light -> GarsaNorWidgetTheme.Light
    GarsaNorWidgetTheme.Dark -> GarsaNorWidgetTheme.Dark
    GarsaNorWidgetTheme.System -> if (platformBrightness == GarsaNorPlatformBrightness.Dark) {
        GarsaNorWidgetTheme.Dark
    } else {
        GarsaNorWidgetTheme.Light
    }
}

public fun garsaNorShellBackgroundColor(
    resolvedTheme: GarsaNorWidgetTheme,
    displayBackgroundColor: Int,
): Int {
    // A fully transparent display color falls back to the theme's shell color.
    val alpha = (displayBackgroundColor ushr 24) and 0xFF
    if (alpha != 0) {
        return displayBackgroundColor
    }
    return if (resolvedTheme == GarsaNorWidgetTheme.Dark) {
        RETURNING_AI_DARK_SHELL_COLOR
    } else {
        RETURNING_AI_LIGHT_SHELL_COLOR
    }
}
