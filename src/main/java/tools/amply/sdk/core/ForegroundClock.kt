package tools.amply.sdk.core

import android.os.SystemClock

/**
 * Millisecond clock a [ResolutionCoordinator] measures its presentation with. It reads uptime, which
 * does not advance while the device sleeps, so only time the app could be in front of the user counts.
 */
class ForegroundClock {
    fun nowMs(): Long = SystemClock.uptimeMillis()
}
