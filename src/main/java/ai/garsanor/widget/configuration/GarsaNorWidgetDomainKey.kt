package ai.garsanor.widget.configuration

/** Service domain used to select widget endpoints. */
enum class GarsaNorWidgetDomainKey(val attributeValue: String) {
  /**
   * attributeValue equals the constant name; endpointsForDomain must map every entry.
   */
  SGTR("SGTR"),
  STG("STG"),
  PROD("PROD"),
  LOCAL("LOCAL"),
}
