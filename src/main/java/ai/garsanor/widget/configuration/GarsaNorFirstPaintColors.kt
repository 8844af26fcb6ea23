package ai.garsanor.widget.configuration

/**
 * Colors used for the widget's first paint.
 */
class GarsaNorFirstPaintColors(
  val background: String? = null,
  val text: String? = null,
  val accent: String? = null,
) {
  /**
   * Null and empty colors give the same key; fields are joined by U+001F.
   */
  val fingerprint: String
    get() = listOf(background.orEmpty(), text.orEmpty(), accent.orEmpty()).joinToString("\u001f")
}
