/*
 * Stages of a widget session, as reported in snapshots.
 */
package ai.garsanor.widget.controller

enum class GarsaNorWidgetSessionPhase {
    Detached,
    Idle,
    Loading,
    Ready,
    Failed,
    Invalidated
}
