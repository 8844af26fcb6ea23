/*
 * Holds a widget's type, element tag, attributes and identifiers. The constructor is private, so
 * the custom factory builds every instance, reusing one id as the authentication id, the widget-id
 * attribute and the sole identifier.
 */
package ai.garsanor.widget.configuration

/**
 * Describes a widget: its type, element tag, attributes and identifiers.
 */
class GarsaNorWidgetDescriptor private constructor(
  val widgetType: String,
  val elementTag: String,
  val authenticationWidgetId: String,
  val attributes: Map<String, String>,
  val identifiers: List<String>,
) {
  companion object {
    @JvmStatic fun custom(widgetId: String): GarsaNorWidgetDescriptor =
      GarsaNorWidgetDescriptor(
        widgetType = "custom",
        elementTag = "rai-custom-widget",
        authenticationWidgetId = widgetId,
        attributes = mapOf("widget-id" to widgetId),
        identifiers = listOf(widgetId),
      )
  }
}
