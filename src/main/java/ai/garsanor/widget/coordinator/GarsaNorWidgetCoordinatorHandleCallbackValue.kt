/*
 * Calls a host callback handler with the page's request and returns its raw value. Cancellation,
 * including a withTimeout expiry, is rethrown unchanged, and any other exception becomes a
 * CallbackFailed error, so handler messages never reach the page.
 */
package ai.garsanor.widget.coordinator

import ai.garsanor.widget.bridge.GarsaNorHostCallbackBridgeRequest
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.events.GarsaNorHostCallbackHandler
import java.util.concurrent.CancellationException

internal suspend fun GarsaNorWidgetCoordinator.handleCallbackValue(
    handler: GarsaNorHostCallbackHandler,
    message: GarsaNorHostCallbackBridgeRequest,
): Any? =
    try {
        handler.handle(message.request)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        throw GarsaNorWidgetError(
            code = GarsaNorWidgetErrorCode.CallbackFailed,
            message = "Host callback failed.",
        )
    }
