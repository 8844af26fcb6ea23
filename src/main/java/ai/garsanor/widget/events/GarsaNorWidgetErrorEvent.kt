/*
 * Widget event subtype whose only data is a non-null GarsaNorWidgetError.
 */
package ai.garsanor.widget.events

import ai.garsanor.widget.errors.GarsaNorWidgetError

class GarsaNorWidgetErrorEvent(
    val error: GarsaNorWidgetError,
) : GarsaNorWidgetEvent()
