/*
 * Names the two platform brightness values that decide how the System theme resolves.
 */
package ai.garsanor.widget.rendering

public enum class GarsaNorPlatformBrightness {
    Light,
    Dark,
}
