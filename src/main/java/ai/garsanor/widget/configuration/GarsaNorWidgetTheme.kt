/*
 * Theme choices passed to updateTheme on the controller and its target.
 */
package ai.garsanor.widget.configuration

enum class GarsaNorWidgetTheme {
    Light,
    Dark,
    System
}
