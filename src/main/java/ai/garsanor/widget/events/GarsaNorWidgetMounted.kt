/*
 * Widget event subtype with no payload; its class is the whole signal.
 */
package ai.garsanor.widget.events

class GarsaNorWidgetMounted : GarsaNorWidgetEvent()
