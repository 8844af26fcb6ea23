/*
 * Coordinator lifecycle; Invalidated is terminal, and every other state allows a restart.
 */
package ai.garsanor.widget.coordinator

enum class GarsaNorWidgetCoordinatorState {
    Idle,
    Loading,
    Ready,
    Failed,
    Invalidated,
}
