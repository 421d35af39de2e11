/*
 * Pairs the status-bar content style with whether the bar is hidden.
 */
package tools.amply.sdk.content

internal data class MiniAppStatusBar(val content: StatusBarContent, val hidden: Boolean)
