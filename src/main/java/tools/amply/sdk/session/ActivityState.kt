package tools.amply.sdk.session

import androidx.annotation.IntDef

/**
 * Activity life-cycle codes of [PlatformSessionTracker]: created (100), started (101), resumed
 * (102), paused (200), stopped (201), destroyed (202).
 */
@IntDef(100, 101, 102, 200, 201, 202)
@Retention(AnnotationRetention.SOURCE)
internal annotation class ActivityState
