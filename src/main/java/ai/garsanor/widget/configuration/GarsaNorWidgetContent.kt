/*
 * Pairs a content URL with its kind. The constructor is private, so the bundle and page factories
 * are the only way to build an instance.
 */
package ai.garsanor.widget.configuration

import java.net.URI

/** Remote widget content, either a page or a bundle. */
class GarsaNorWidgetContent private constructor(
  val kind: GarsaNorWidgetContentKind,
  val url: URI,
) {
  companion object {
    @JvmStatic fun bundle(url: URI): GarsaNorWidgetContent =
      GarsaNorWidgetContent(GarsaNorWidgetContentKind.Bundle, url)

    @JvmStatic fun page(url: URI): GarsaNorWidgetContent =
      GarsaNorWidgetContent(GarsaNorWidgetContentKind.Page, url)
  }
}
