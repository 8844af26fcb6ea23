/*
 * Forwards session commands to at most one attached target and reports that target's state. The
 * commands throw InvalidControllerState when nothing is attached. isAuthenticated and
 * sessionSnapshot instead fall back to false and to the Detached snapshot. Callers must call
 * attach before any command.
 */
package ai.garsanor.widget.controller

import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode

class GarsaNorWidgetController {
    private var target: GarsaNorWidgetControllerTarget? = null

    val isAttached: Boolean
        get() = target != null

    suspend fun reload() {
        requireTarget().reload()
    }

    suspend fun retry() {
        requireTarget().retry()
    }

    suspend fun updateTheme(theme: GarsaNorWidgetTheme) {
        requireTarget().updateTheme(theme)
    }

    suspend fun logout() {
        requireTarget().logout()
    }

    val isAuthenticated: Boolean
        get() = target?.isAuthenticated ?: false

    val sessionSnapshot: GarsaNorWidgetSessionSnapshot
        get() = target?.sessionSnapshot ?: GarsaNorWidgetSessionSnapshot.Detached

    suspend fun invalidate() {
        requireTarget().invalidate()
    }

    fun attach(target: GarsaNorWidgetControllerTarget) {
        // Attaching the same instance again does nothing, but a different instance is rejected, so
        // a second target cannot quietly replace the first.
        if (this.target != null && this.target !== target) {
            throw GarsaNorWidgetError(
                GarsaNorWidgetErrorCode.InvalidControllerState,
                "A GarsaNorWidgetController is already attached."
            )
        }
        this.target = target
    }

    fun detach(target: GarsaNorWidgetControllerTarget) {
        // The check compares identity, so a detach call from any instance other than the attached
        // one is ignored.
        if (this.target === target) {
            this.target = null
        }
    }

    private fun requireTarget(): GarsaNorWidgetControllerTarget {
        return target ?: throw GarsaNorWidgetError(
            GarsaNorWidgetErrorCode.InvalidControllerState,
            "A GarsaNorWidgetController is not attached."
        )
    }
}
