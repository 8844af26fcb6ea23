/*
 * Body of the shared token fetch started by startAuthentication. It awaits the operation and
 * caches the token unless it has gone stale, in which case every waiter gets a Cancelled error.
 * The finally block clears inFlightAuthentication and activeAuthentication only when they still
 * point at this fetch, so a newer fetch started meanwhile is left in place.
 */
package ai.garsanor.widget.coordinator

import ai.garsanor.widget.authentication.GarsaNorAccessToken
import ai.garsanor.widget.authentication.GarsaNorAuthenticationOperation
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import kotlinx.coroutines.Deferred

internal suspend fun GarsaNorWidgetCoordinator.runAuthentication(
    operation: GarsaNorAuthenticationOperation,
    authenticationGeneration: Int,
    deferred: () -> Deferred<GarsaNorAccessToken>,
): GarsaNorAccessToken =
    try {
        val token = operation.await()
        synchronized(authenticationStateLock) {
            // The token is stale if the session was restarted, invalidated or superseded meanwhile.
            if (
                generation != authenticationGeneration ||
                state == GarsaNorWidgetCoordinatorState.Invalidated ||
                activeAuthentication !== operation
            ) {
                throw GarsaNorWidgetError(
                    code = GarsaNorWidgetErrorCode.Cancelled,
                    message = "Authentication was cancelled.",
                )
            }
            tokenCache.put(sessionKey, token)
        }
        token
    } finally {
        synchronized(authenticationStateLock) {
            // The deferred is read through a lambda because it is assigned only after the
            // coroutine is created.
            if (inFlightAuthentication === deferred()) {
                inFlightAuthentication = null
            }
            if (activeAuthentication === operation) {
                activeAuthentication = null
            }
        }
    }
