package ai.garsanor.widget.coordinator

import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.controller.GarsaNorWidgetSessionPhase

private fun resolvedTheme(
    theme: GarsaNorWidgetTheme,
): GarsaNorWidgetTheme =
    if (theme == GarsaNorWidgetTheme.Dark) GarsaNorWidgetTheme.Dark else GarsaNorWidgetTheme.Light

/**
 * One-to-one mapping. The exhaustive when forces an update whenever a coordinator state is added.
 */
private fun sessionPhaseFor(
    state: GarsaNorWidgetCoordinatorState,
): GarsaNorWidgetSessionPhase =
    when (state) {
        GarsaNorWidgetCoordinatorState.Idle -> GarsaNorWidgetSessionPhase.Idle
        GarsaNorWidgetCoordinatorState.Loading -> GarsaNorWidgetSessionPhase.Loading
        GarsaNorWidgetCoordinatorState.Ready -> GarsaNorWidgetSessionPhase.Ready
        GarsaNorWidgetCoordinatorState.Failed -> GarsaNorWidgetSessionPhase.Failed
        GarsaNorWidgetCoordinatorState.Invalidated -> GarsaNorWidgetSessionPhase.Invalidated
    }
