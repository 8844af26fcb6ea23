/*
 * Suspendable contract that takes a named host callback request and returns any result, possibly
 * null.
 */
package ai.garsanor.widget.events

interface GarsaNorHostCallbackHandler {
    suspend fun handle(request: GarsaNorHostCallbackRequest): Any?
}
