/*
 * Builds an AndroidWebViewDriver for a configuration, either around a supplied WebView or around
 * one created from the context. When no message origin can be derived, creation fails with
 * InvalidConfiguration before any view is made.
 */
package ai.garsanor.widget.webview

import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.navigation.GarsaNorNavigationAction
import android.content.Context
import android.webkit.WebView
import java.net.URI

public class AndroidWebViewDriverFactory(
    private val context: Context,
    private val webView: WebView? = null,
    private val ownsWebView: Boolean = webView == null,
) : GarsaNorWebViewDriverFactory {
    override fun create(
        configuration: GarsaNorWidgetConfiguration,
        onMessage: (String) -> Unit,
        onNavigation: (URI, Boolean) -> GarsaNorNavigationAction,
        onWebViewError: (GarsaNorWidgetError, Boolean) -> Unit,
    ): GarsaNorRetargetableWebViewDriver {
        val origin = garsaNorWebMessageOrigin(configuration)
            ?: throw GarsaNorWidgetError(
                code = GarsaNorWidgetErrorCode.InvalidConfiguration,
                message = "Widget content must resolve to a secure document origin.",
            )
        // A supplied view is reused on every create call, while a null one yields a fresh WebView
        // for each call.
        val view = webView ?: WebView(context)
        return try {
            AndroidWebViewDriver(
                host = AndroidWebViewHost(view),
                contentOrigin = origin,
                ownsWebView = ownsWebView,
                onMessage = onMessage,
                onNavigation = onNavigation,
                onWebViewError = onWebViewError,
            )
        } catch (error: Exception) {
            // A WebView created here is destroyed when no driver takes it.
            if (webView == null) view.destroy()
            throw error
        }
    }
}
