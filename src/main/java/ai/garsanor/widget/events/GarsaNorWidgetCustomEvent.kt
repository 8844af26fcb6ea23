/*
 * Widget event subtype carrying a free-form name and an untyped, nullable detail.
 */
package ai.garsanor.widget.events

class GarsaNorWidgetCustomEvent(
    val name: String,
    val detail: Any?,
) : GarsaNorWidgetEvent()
