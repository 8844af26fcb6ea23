/*
 * Holds a session's phase, its authentication flag and an optional access-token expiry. A
 * controller with no target attached returns Detached.
 */
package ai.garsanor.widget.controller

import java.util.Date

data class GarsaNorWidgetSessionSnapshot(
    val phase: GarsaNorWidgetSessionPhase,
    val isAuthenticated: Boolean,
    val accessTokenExpiresAt: Date? = null
) {
    companion object {
        val Detached = GarsaNorWidgetSessionSnapshot(
            phase = GarsaNorWidgetSessionPhase.Detached,
            isAuthenticated = false
        )
    }
}
