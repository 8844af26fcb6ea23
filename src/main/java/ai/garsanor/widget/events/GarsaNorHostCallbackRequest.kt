package ai.garsanor.widget.events

/** Host-authored callback request. */
class GarsaNorHostCallbackRequest(
    val name: String,
    val payload: Any?,
)
