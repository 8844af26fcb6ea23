/*
 * Public hook that builds a custom error view from a context, the error and a retry callback.
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.errors.GarsaNorWidgetError
import android.content.Context
import android.view.View

public fun interface GarsaNorWidgetErrorViewFactory {
    public fun create(
        context: Context,
        error: GarsaNorWidgetError,
        retry: () -> Unit,
    ): View
}
