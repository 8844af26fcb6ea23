package ai.garsanor.widget.events

/** Typed events emitted by the widget. */
sealed class GarsaNorWidgetEvent
