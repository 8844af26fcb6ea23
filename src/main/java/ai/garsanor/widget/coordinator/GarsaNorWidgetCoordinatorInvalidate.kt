/*
 * Disposes the web view driver; invalidate runs it on a new scope.
 */
package ai.garsanor.widget.coordinator

import ai.garsanor.widget.webview.GarsaNorWebViewDriver

internal suspend fun GarsaNorWidgetCoordinator.invalidateDriver(
    driver: GarsaNorWebViewDriver,
) {
    driver.dispose()
}
