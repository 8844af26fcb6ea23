/*
 * Widget event subtype carrying a single height value as a Double.
 */
package ai.garsanor.widget.events

class GarsaNorWidgetHeightChanged(
    val height: Double,
) : GarsaNorWidgetEvent()
