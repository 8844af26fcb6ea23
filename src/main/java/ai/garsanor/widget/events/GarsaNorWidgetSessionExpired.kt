/*
 * Payload-free widget event subtype, identified solely by its class.
 */
package ai.garsanor.widget.events

class GarsaNorWidgetSessionExpired : GarsaNorWidgetEvent()
