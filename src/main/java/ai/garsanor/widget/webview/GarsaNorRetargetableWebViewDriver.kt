package ai.garsanor.widget.webview

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.navigation.GarsaNorNavigationAction
import java.net.URI

/** A driver whose WebView callbacks can be retargeted to new handlers. */
interface GarsaNorRetargetableWebViewDriver : GarsaNorWebViewDriver {
    val ownsWebView: Boolean

    /**
     * Points the message, navigation and error callbacks at new handlers, all three together.
     */
    fun retarget(
        onMessage: (String) -> Unit,
        onNavigation: (URI, Boolean) -> GarsaNorNavigationAction,
        onWebViewError: (GarsaNorWidgetError, Boolean) -> Unit
    )

    fun applySurfaceColor(color: Int)
}
