/*
 * Drives one WebView through a GarsaNorWebViewHost. Construction applies settings and wires the
 * message, navigation and error callbacks, and retarget can later swap those callbacks without
 * rebuilding the view. A message reaches onMessage only when shouldAcceptGarsaNorWebMessage passes
 * it for the content origin. The last loaded HTML and base URL are kept so that reload can replay
 * them. dispose is idempotent and destroys the host only when ownsWebView is true.
 */
package ai.garsanor.widget.webview

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.navigation.GarsaNorNavigationAction
import android.view.View
import java.net.URI

public class AndroidWebViewDriver(
    private val host: GarsaNorWebViewHost,
    private val contentOrigin: String,
    override val ownsWebView: Boolean,
    onMessage: (String) -> Unit,
    onNavigation: (URI, Boolean) -> GarsaNorNavigationAction,
    onWebViewError: (GarsaNorWidgetError, Boolean) -> Unit,
) : GarsaNorRetargetableWebViewDriver {
    /**
     * These are vars, and the host handlers read them on every call, so retarget and dispose take
     * effect for later events without registering again.
     */
    private var onMessage: (String) -> Unit = onMessage
    private var onNavigation: (URI, Boolean) -> GarsaNorNavigationAction = onNavigation
    private var onWebViewError: (GarsaNorWidgetError, Boolean) -> Unit = onWebViewError
    private var disposed: Boolean = false
    private var loadedHtml: String? = null
    private var loadedBaseUrl: String? = null

    init {
        host.applyHardenedSettings(GarsaNorHardenedWebViewSettings())
        // The listener is registered only for the content origin, and the check inside also weighs
        // the source origin and whether the message came from the main frame.
        host.addWebMessageListener(
            jsObjectName = RETURNING_AI_ANDROID_BRIDGE_NAME,
            allowedOriginRules = setOf(contentOrigin),
        ) { data, sourceOrigin, isMainFrame ->
            if (shouldAcceptGarsaNorWebMessage(isMainFrame, sourceOrigin, contentOrigin)) {
                this.onMessage(data)
            }
        }
        host.setNavigationHandler { uri, isMainFrame -> this.onNavigation(uri, isMainFrame) }
        host.setErrorHandler { error, isTerminal -> this.onWebViewError(error, isTerminal) }
    }

    internal val attachedView: View?
        get() = (host as? AndroidWebViewHost)?.webView

    override fun retarget(
        onMessage: (String) -> Unit,
        onNavigation: (URI, Boolean) -> GarsaNorNavigationAction,
        onWebViewError: (GarsaNorWidgetError, Boolean) -> Unit,
    ) {
        this.onMessage = onMessage
        this.onNavigation = onNavigation
        this.onWebViewError = onWebViewError
    }

    override fun applySurfaceColor(color: Int) {
        host.applySurfaceColor(color)
    }

    override suspend fun loadHtmlString(html: String, baseUrl: String?) {
        loadedHtml = html
        // A null baseUrl uses contentOrigin, so the stored base URL is never null after a load.
        loadedBaseUrl = baseUrl ?: contentOrigin
        host.loadDataWithBaseURL(loadedBaseUrl, html, "text/html", "UTF-8", null)
    }

    override suspend fun reload() {
        val html = loadedHtml
        // Before any loadHtmlString call, reload falls back to the host's own reload.
        if (html == null) {
            host.reload()
            return
        }
        host.loadDataWithBaseURL(loadedBaseUrl ?: contentOrigin, html, "text/html", "UTF-8", null)
    }

    override suspend fun runJavaScript(source: String) {
        host.evaluateJavascript(source)
    }

    override suspend fun dispose() {
        // A second call returns at once, so the listener is removed and the host destroyed at most
        // once.
        if (disposed) {
            return
        }
        disposed = true
        host.removeWebMessageListener(RETURNING_AI_ANDROID_BRIDGE_NAME)
        // The callbacks are dropped, so a WebView left installed with this driver's client no
        // longer reaches the disposed widget; navigation is then rejected, as with no handler.
        retarget({}, { _, _ -> GarsaNorNavigationAction.Reject }, { _, _ -> })
        // A WebView this driver does not own is left alive.
        if (ownsWebView) {
            host.destroy()
        }
    }
}
