/*
 * Suspending calls to load HTML, reload, run a script and dispose.
 */
package ai.garsanor.widget.webview

interface GarsaNorWebViewDriver {
    suspend fun loadHtmlString(html: String, baseUrl: String? = null)
    suspend fun reload()
    suspend fun runJavaScript(source: String)
    suspend fun dispose()
}
