/*
 * Builds a retargetable driver from a configuration and three callbacks: one for incoming message
 * strings, one that decides a navigation action for each URI plus flag, and one for errors plus
 * flag.
 */
package ai.garsanor.widget.webview

import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.navigation.GarsaNorNavigationAction
import java.net.URI

internal interface GarsaNorWebViewDriverFactory {
    fun create(
        configuration: GarsaNorWidgetConfiguration,
        onMessage: (String) -> Unit,
        onNavigation: (URI, Boolean) -> GarsaNorNavigationAction,
        onWebViewError: (GarsaNorWidgetError, Boolean) -> Unit,
    ): GarsaNorRetargetableWebViewDriver
}
