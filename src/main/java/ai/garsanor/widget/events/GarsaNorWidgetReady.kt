/*
 * Field-less widget event subtype, distinguishable from the others only by its class.
 */
package ai.garsanor.widget.events

class GarsaNorWidgetReady : GarsaNorWidgetEvent()
