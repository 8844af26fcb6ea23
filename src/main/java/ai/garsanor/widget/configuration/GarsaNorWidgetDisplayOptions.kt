/*
 * Holds the card's background color, loading text, refresh flag and height settings. The heights
 * are not checked here; the configuration's display validation requires them to be finite,
 * positive and ordered.
 */
package ai.garsanor.widget.configuration

import androidx.annotation.ColorInt

/** Display and height options for the widget card. */
class GarsaNorWidgetDisplayOptions(
  @ColorInt val backgroundColor: Int = 0x00000000,
  val loadingText: String = "",
  val autoRefresh: Boolean = true,
  val autoHeight: Boolean = false,
  val initialHeight: Double = 320.0,
  val minHeight: Double = 1.0,
  val maxHeight: Double = 10000.0,
) {
  /**
   * Null keeps the current value. Every property is non-null, so a null argument never clears
   * anything.
   */
  fun copyWith(
    @ColorInt backgroundColor: Int? = null,
    loadingText: String? = null,
    autoRefresh: Boolean? = null,
    autoHeight: Boolean? = null,
    initialHeight: Double? = null,
    minHeight: Double? = null,
    maxHeight: Double? = null,
  ): GarsaNorWidgetDisplayOptions = GarsaNorWidgetDisplayOptions(
    backgroundColor = backgroundColor ?: this.backgroundColor,
    loadingText = loadingText ?: this.loadingText,
    autoRefresh = autoRefresh ?: this.autoRefresh,
    autoHeight = autoHeight ?: this.autoHeight,
    initialHeight = initialHeight ?: this.initialHeight,
    minHeight = minHeight ?: this.minHeight,
    maxHeight = maxHeight ?: this.maxHeight,
  )
}
