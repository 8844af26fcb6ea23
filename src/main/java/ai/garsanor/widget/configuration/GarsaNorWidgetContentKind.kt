package ai.garsanor.widget.configuration

/** Remote widget content source. */
enum class GarsaNorWidgetContentKind {
  /**
   * Each new constant needs a branch in widgetContentKindName.
   */
  Bundle,
  Page,
}
