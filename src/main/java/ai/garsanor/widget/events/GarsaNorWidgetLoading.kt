/*
 * Widget event subtype with no fields, so consumers match on its type alone.
 */
package ai.garsanor.widget.events

class GarsaNorWidgetLoading : GarsaNorWidgetEvent()
