/*
 * Builds a vertical, centered layout that shows the error's message above a retry button wired to
 * the supplied callback.
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.R
import ai.garsanor.widget.errors.GarsaNorWidgetError
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The view has only a programmatic constructor with extra arguments, so it cannot be inflated from
 * XML and the lint warning is suppressed.
 */
@SuppressLint("ViewConstructor")
internal class DefaultErrorView(
    context: Context,
    error: GarsaNorWidgetError,
    onRetry: () -> Unit,
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px of padding on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)

        addView(
            TextView(context).apply {
                gravity = Gravity.CENTER
                text = error.message
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(
            Button(context).apply {
                setText(R.string.garsanor_widget_retry)
                // Each tap calls onRetry again, with no guard against repeated taps.
                setOnClickListener { onRetry() }
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // Sets a 12 dp gap between message and button, so density 1.5 gives 18 px, and
                // toInt drops any fraction.
                topMargin = (12 * resources.displayMetrics.density).toInt()
                gravity = Gravity.CENTER_HORIZONTAL
            },
        )
    }
}
