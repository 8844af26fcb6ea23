/*
 * Public hook that builds a custom loading view from a context.
 */
package ai.garsanor.widget.widget

import android.content.Context
import android.view.View

public fun interface GarsaNorWidgetLoadingViewFactory {
    public fun create(context: Context): View
}
