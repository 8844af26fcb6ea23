package ai.garsanor.widget.bridge

import ai.garsanor.widget.events.GarsaNorHostCallbackRequest
import ai.garsanor.widget.events.GarsaNorWidgetEvent

/**
 * A message decoded from the widget page. Requests carry the id their response is matched by;
 * events carry none.
 */
sealed class GarsaNorBridgeMessage {
  open val requestId: String?
    get() = null
}

/** Widget request to run an allowlisted host callback. */
class GarsaNorHostCallbackBridgeRequest(
  override val requestId: String,
  val request: GarsaNorHostCallbackRequest,
) : GarsaNorBridgeMessage()

/** Widget event forwarded by the page. */
class GarsaNorEventBridgeMessage(val event: GarsaNorWidgetEvent) : GarsaNorBridgeMessage()
