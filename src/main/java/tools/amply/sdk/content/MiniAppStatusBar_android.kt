/*
 * Applies a mini-app status-bar state to an Android window. On API 30 and later it uses the
 * WindowInsetsController, and on older APIs it edits the decor view's system UI visibility flags.
 * Both paths map DARK content to the light-status-bar appearance, which gives dark icons on a
 * light bar, and map any other value to clearing it.
 */
package tools.amply.sdk.content

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

import androidx.annotation.RequiresApi

internal fun applyStatusBar(window: Window, state: MiniAppStatusBar) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        applyWithInsetsController(window, state)
    } else {
        applyWithVisibilityFlags(window.decorView, state)
    }
}

@RequiresApi(Build.VERSION_CODES.R)
private fun applyWithInsetsController(window: Window, state: MiniAppStatusBar) {
    // If the window has no controller yet, nothing is applied, including visibility.
    val controller = window.insetsController ?: return
    // The second argument is a mask, so only the light-status-bar bit changes and other appearance
    // bits stay as they were.
    controller.setSystemBarsAppearance(
        if (state.content == StatusBarContent.DARK) {
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        } else {
            0
        },
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
    )
    if (state.hidden) {
        controller.hide(WindowInsets.Type.statusBars())
    } else {
        controller.show(WindowInsets.Type.statusBars())
    }
}

// Pre-API 30 fallback using the legacy system UI visibility flags; the light
// status bar flag is only available from API 23.
private fun applyWithVisibilityFlags(decorView: View, state: MiniAppStatusBar) {
    // Starting from the current flags keeps unrelated system UI bits intact; only the fullscreen
    // and light-status-bar bits are set or cleared.
    var flags = decorView.systemUiVisibility
    flags = if (state.hidden) {
        flags or View.SYSTEM_UI_FLAG_FULLSCREEN
    } else {
        flags and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        flags = if (state.content == StatusBarContent.DARK) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
    decorView.systemUiVisibility = flags
}
