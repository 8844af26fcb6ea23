/*
 * Widget event subtype holding the requested navigation target as a java.net.URI.
 */
package ai.garsanor.widget.events

import java.net.URI

class GarsaNorWidgetExternalNavigationRequested(
    val uri: URI,
) : GarsaNorWidgetEvent()
