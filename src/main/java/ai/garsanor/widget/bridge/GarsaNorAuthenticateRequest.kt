/*
 * Bridge message for the page's authenticate request, carrying its reserved request id.
 */
package ai.garsanor.widget.bridge

class GarsaNorAuthenticateRequest(override val requestId: String) : GarsaNorBridgeMessage()
