/*
 * Derives the origin the widget document loads under from the configured content URL, and accepts
 * a web message only from the main frame at that same origin.
 */
package ai.garsanor.widget.webview

import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.isSecureUrl
import java.net.URI
import java.util.Locale

internal fun garsaNorDocumentBaseUrl(configuration: GarsaNorWidgetConfiguration): String? {
    val baseUrl = configuration.content.url
    return if (isSecureUrl(baseUrl, configuration.debug) && !baseUrl.host.isNullOrEmpty()) {
        // A port of -1 means the URI has none, so the shorter constructor leaves it out.
        if (baseUrl.port == -1) {
            URI(baseUrl.scheme, baseUrl.host, "/", null).toString()
        } else {
            URI(baseUrl.scheme, null, baseUrl.host, baseUrl.port, "/", null, null).toString()
        }
    } else {
        null
    }
}

internal fun garsaNorWebMessageOrigin(configuration: GarsaNorWidgetConfiguration): String? =
    garsaNorDocumentBaseUrl(configuration)?.let(::normalizeGarsaNorOrigin)

internal fun normalizeGarsaNorOrigin(origin: String): String =
    origin.trim().trimEnd('/').lowercase(Locale.ROOT)

internal fun shouldAcceptGarsaNorWebMessage(
    isMainFrame: Boolean,
    sourceOrigin: String,
    expectedOrigin: String,
): Boolean {
    // Messages from subframes are rejected even when their origin matches.
    if (!isMainFrame) return false
    val source = normalizeGarsaNorOrigin(sourceOrigin)
    val expected = normalizeGarsaNorOrigin(expectedOrigin)
    // The non-empty check stops two blank origins from counting as a match.
    return source.isNotEmpty() && source == expected
}
