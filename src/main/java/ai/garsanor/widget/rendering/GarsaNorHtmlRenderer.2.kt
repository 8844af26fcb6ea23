package ai.garsanor.widget.rendering

import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.configuration.argbToRadixString
import java.net.URI
import java.util.Locale

/**
 * Replaces the last path segment with fileName and keeps scheme, authority, query and fragment,
 * e.g. /app/widget.js with style.css gives /app/style.css.
 */
internal fun siblingResource(bundle: URI, fileName: String): String {
    val segments = bundle.path.split('/').filter { it.isNotEmpty() }.toMutableList()
    // With no path segments the bundle URI is returned as is, without fileName.
    if (segments.isEmpty()) {
        return bundle.toString()
    }
    // Empty segments are dropped first, so a trailing slash is ignored: /a/b/ with x.css gives
    // /a/x.css.
    segments[segments.lastIndex] = fileName
    val resourcePath = "/${segments.joinToString("/")}"
    return URI(bundle.scheme, bundle.authority, resourcePath, bundle.query, bundle.fragment).toString()
}

internal fun originOf(url: URI): String? {
    val scheme = url.scheme.orEmpty()
    val host = url.host.orEmpty()
    if (scheme.isEmpty() || host.isEmpty()) {
        return null
    }
    return "$scheme://${url.authority}"
}

internal fun shellBackgroundCss(
    configuration: GarsaNorWidgetConfiguration,
    theme: GarsaNorWidgetTheme,
): String = cssColor(garsaNorShellBackgroundColor(theme, configuration.display.backgroundColor))

/**
 * The ampersand is replaced first so the entities added by later replacements are not escaped a
 * second time.
 */
internal fun escapeAttribute(value: String): String = value
    .replace("&", "&amp;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")

private fun cssColor(argb: Int): String {
    // Padding to eight digits keeps the alpha, red, green and blue pairs aligned.
    val hex = argbToRadixString(argb).padStart(8, '0')
    val alpha = hex.substring(0, 2).toInt(16) / 255.0
    val red = hex.substring(2, 4).toInt(16)
    val green = hex.substring(4, 6).toInt(16)
    val blue = hex.substring(6, 8).toInt(16)
    // For 0x80FF0000 this gives rgba(255, 0, 0, 0.502); Locale.US keeps the decimal point a dot.
    return "rgba($red, $green, $blue, ${String.format(Locale.US, "%.3f", alpha)})"
}
