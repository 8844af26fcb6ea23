/*
 * Classifies WebView navigations into Allow, Delegate or Reject using validated configuration and
 * a lowercased host allow-list. decide checks, in order: exact about:blank, a missing host, HTTPS
 * by allow-list and frame, then HTTP only for debug localhost.
 */
package ai.garsanor.widget.navigation

import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.isLocalhost
import java.net.URI

/** Pure WebView navigation classifier. */
class GarsaNorNavigationPolicy(configuration: GarsaNorWidgetConfiguration) {
    private val configuration = configuration.validated()
    /**
     * Lowercased so matching against the lowercased URI host in decide ignores case.
     */
    private val allowedHosts = configuration.requiredNavigationHosts.map { it.lowercase() }.toSet()

    fun decide(uri: URI, isMainFrame: Boolean): GarsaNorNavigationAction {
        val scheme = uri.scheme?.lowercase().orEmpty()
        if (scheme == "about" && uri.toString() == "about:blank") return GarsaNorNavigationAction.Allow
        val host = uri.host?.lowercase().orEmpty()
        // URIs without a host, such as mailto: or data:, are rejected here before any scheme
        // check.
        if (host.isEmpty()) return GarsaNorNavigationAction.Reject
        if (scheme == "https") {
            // Unknown HTTPS hosts are handed to the host app only for main-frame navigations.
            return if (host in allowedHosts) {
                GarsaNorNavigationAction.Allow
            } else if (isMainFrame) {
                GarsaNorNavigationAction.Delegate
            } else {
                GarsaNorNavigationAction.Reject
            }
        }
        if (
            scheme == "http" &&
            configuration.debug &&
            isLocalhost(host) &&
            host in allowedHosts
        ) {
            return GarsaNorNavigationAction.Allow
        }
        return GarsaNorNavigationAction.Reject
    }
}
