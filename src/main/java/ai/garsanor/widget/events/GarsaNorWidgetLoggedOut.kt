/*
 * Data-free widget event subtype, told apart from the others only by type.
 */
package ai.garsanor.widget.events

class GarsaNorWidgetLoggedOut : GarsaNorWidgetEvent()
