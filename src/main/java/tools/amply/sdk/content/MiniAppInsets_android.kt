package tools.amply.sdk.content

import android.os.Build
import android.view.View
import android.view.WindowInsets
import tools.amply.sdk.logging.Logger

/**
 * Map an Android window inset set to platform-neutral safe-area edge insets, in dp. On API 30+
 * the geometry comes from combining the system bars and the display cutout. Pre-30 falls back
 * to the legacy inset fields.
 */
internal fun safeAreaFrom(insets: WindowInsets, density: Float): SafeAreaInsets {
    // A zero or negative density falls back to 1, so px pass through unchanged instead of dividing
    // by zero.
    val scale = if (density > 0f) density else 1f
    // E.g. 63 px at density 2.625 gives 24.0 dp.
    fun dp(px: Int): Double = px.toDouble() / scale

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The union of bars and cutout: a notch deeper than the status bar sets the top inset.
        val types = WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
        // Left and right map to start and end unchanged, whatever the layout direction.
        val b = insets.getInsets(types)
        SafeAreaInsets(
            top = dp(b.top),
            bottom = dp(b.bottom),
            start = dp(b.left),
            end = dp(b.right),
        )
    } else {
        @Suppress("DEPRECATION")
        SafeAreaInsets(
            top = dp(insets.systemWindowInsetTop),
            bottom = dp(legacySafeBottom(insets)),
            start = dp(insets.systemWindowInsetLeft),
            end = dp(insets.systemWindowInsetRight),
        )
    }
}

/**
 * The IME (keyboard) height, in px. On API 30+ it is read from the IME insets. Pre-30 it is
 * inferred as the reported bottom inset when that exceeds the nav-bar-excluding bottom inset,
 * otherwise 0.
 */
internal fun imeBottomFrom(insets: WindowInsets): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        insets.getInsets(WindowInsets.Type.ime()).bottom
    } else {
        @Suppress("DEPRECATION")
        val reportedBottom = insets.systemWindowInsetBottom
        val stableBottom = legacySafeBottom(insets)
        // E.g. reported 900 and safe 126 give 900; reported 126 gives 0.
        if (reportedBottom > stableBottom) reportedBottom else 0
    }

/** The pre-30 nav-bar-excluding bottom inset: the smaller of the reported and stable bottom
 *  insets when the window reports stable insets, otherwise the whole bottom inset. Shared by
 *  [imeBottomFrom] and the [safeAreaFrom] pre-30 fallback. */
@Suppress("DEPRECATION")
private fun legacySafeBottom(insets: WindowInsets): Int =
    if (insets.hasStableInsets()) {
        // Taking the smaller value keeps a keyboard-enlarged reported inset out of the safe area.
        minOf(insets.systemWindowInsetBottom, insets.stableInsetBottom)
    } else {
        insets.systemWindowInsetBottom
    }

/** The hosting view's display density, read from its own metrics (never an assumed constant). */
internal fun densityOf(view: View): Float = view.resources.displayMetrics.density

/**
 * On every inset pass, feed [view]'s safe-area insets into [session] and give the view the
 * keyboard height as its bottom margin.
 */
internal fun installWindowInsetsListener(view: View, session: MiniAppSession) {
    view.setOnApplyWindowInsetsListener { target, insets ->
        // A failure here is contained: it must never unwind through inset dispatch.
        try {
            session.onInsetsChanged(safeAreaFrom(insets, densityOf(target)))
        } catch (error: Throwable) {
            Logger.warn("config", "Mini-app insets update failed: ${error.message}")
        }
        // A separate try, so a failed safe-area update still lets the keyboard margin apply.
        try {
            liftAboveKeyboard(target, imeBottomFrom(insets))
        } catch (error: Throwable) {
            Logger.warn("config", "Mini-app keyboard layout failed: ${error.message}")
        }
        // The insets are returned as received, not consumed.
        insets
    }
}

/**
 * Give [view] the keyboard's height as its bottom margin. Does nothing when the view's layout
 * params carry no margins or the margin already matches.
 */
private fun liftAboveKeyboard(view: View, imeBottomPx: Int) {
    val params = view.layoutParams as? android.view.ViewGroup.MarginLayoutParams ?: return
    // Reassigning layoutParams requests a layout, so an unchanged margin is skipped.
    if (params.bottomMargin == imeBottomPx) return
    params.bottomMargin = imeBottomPx
    view.layoutParams = params
}
