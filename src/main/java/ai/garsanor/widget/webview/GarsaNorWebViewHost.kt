/*
 * Abstracts the host view the widget drives: it takes hardened settings and a surface color,
 * registers named message listeners limited to a set of allowed origin rules and removes them by
 * that name, loads HTML with a base URL, reloads, evaluates script and is finally destroyed.
 * Navigation and error handlers are installed through setters rather than passed with each call.
 */
package ai.garsanor.widget.webview

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.navigation.GarsaNorNavigationAction
import java.net.URI

interface GarsaNorWebViewHost {
    fun applyHardenedSettings(settings: GarsaNorHardenedWebViewSettings)

    fun applySurfaceColor(color: Int)

    fun addWebMessageListener(
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: GarsaNorWebMessageCallback,
    )

    fun removeWebMessageListener(jsObjectName: String)

    fun loadDataWithBaseURL(
        baseUrl: String?,
        html: String,
        mimeType: String,
        encoding: String,
        historyUrl: String?,
    )

    fun reload()

    fun evaluateJavascript(source: String)

    fun setNavigationHandler(
        handler: (URI, Boolean) -> GarsaNorNavigationAction,
    )

    fun setErrorHandler(handler: (GarsaNorWidgetError, Boolean) -> Unit)

    fun destroy()
}
