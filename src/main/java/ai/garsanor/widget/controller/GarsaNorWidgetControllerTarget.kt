/*
 * Receives every controller command and state query, which reach it through
 * GarsaNorWidgetController once it is attached.
 */
package ai.garsanor.widget.controller

import ai.garsanor.widget.configuration.GarsaNorWidgetTheme

interface GarsaNorWidgetControllerTarget {
    suspend fun reload()
    suspend fun retry()
    suspend fun updateTheme(theme: GarsaNorWidgetTheme)
    suspend fun logout()
    val isAuthenticated: Boolean
    val sessionSnapshot: GarsaNorWidgetSessionSnapshot
    suspend fun invalidate()
}
