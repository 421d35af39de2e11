package tools.amply.sdk.content

import android.annotation.SuppressLint
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import tools.amply.sdk.logging.Logger

/**
 * Android [MiniAppHost].
 *
 * [prewarm] creates a single, off-screen [WebView] once per process and keeps it so the WebView
 * engine is already started by the time the first mini-app opens. The warm instance is released
 * under memory pressure and when its renderer dies; a non-null reason reports the loss to the
 * coordinator.
 *
 * Showing a mini-app launches [MiniAppActivity] with the content URL; the session is parked in
 * [MiniAppSessionRegistry] so the activity can adopt it.
 */
class AndroidMiniAppHost(
    private val context: Context,
) : MiniAppHost {
    /**
     * Reads the process-wide flag, so every host instance reports the same warm state.
     */
    override val isPrewarmed: Boolean get() = processWarmed

    /**
     * The live full-screen activity while a content surface is presented, else null.
     */
    @Volatile private var activity: MiniAppActivity? = null

    /**
     * The current status-bar configuration, or null when none was applied. Held so a newly attached
     * activity can read it.
     */
    @Volatile internal var statusBar: MiniAppStatusBar? = null
        private set

    /**
     * The pending teardown completion, invoked once the live activity's render surface is gone.
     */
    @Volatile private var pendingDestroyed: (() -> Unit)? = null

    override fun prewarm(onOutcome: (Boolean) -> Unit) {
        // Already warm: this is an immediate success.
        if (processWarmed) {
            onOutcome(true)
            return
        }
        // The WebView must be created on the main thread: warm now when already there, otherwise
        // post to the main looper. Either way the outcome flows back through the callback.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onOutcome(warmNow())
        } else {
            // Handler.post returns false when the main looper is quitting. Both that false and a
            // throw become an immediate failure.
            val posted = runCatching { Handler(Looper.getMainLooper()).post { onOutcome(warmNow()) } }
                .getOrDefault(false)
            // The post was refused: report a failure rather than leaving the caller waiting.
            if (!posted) onOutcome(false)
        }
    }

    /**
     * Creates and loads the one warm WebView on the main thread, synchronously. Returns `true` when
     * the WebView is freshly warmed or was already warmed, and `false` when anything throws; in that
     * case the warm state is released.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun warmNow(): Boolean = runCatching {
        // Checked again on the main thread, because a posted warm-up can run after another call
        // has already warmed.
        if (processWarmed) return@runCatching true
        val instance = WebView(context)
        instance.settings.javaScriptEnabled = true
        // If this warm renderer dies, drop the stale warm instance.
        instance.webViewClient = WarmWebViewClient { releaseWarm("renderProcessGone") }
        instance.loadUrl("about:blank")
        warmed = instance
        watchMemory(context)
        // Set last, so the flag turns true only after every step above has succeeded.
        processWarmed = true
        true
    }.onFailure {
        Logger.warn("config", "Mini-app prewarm failed: ${it.message}")
        // Drop any half-constructed view and clear the flag so it's never stuck `true`.
        releaseWarm(reason = null)
    }.getOrDefault(false)

    /**
     * Registers a [ComponentCallbacks2] on [context] that releases the warm WebView under memory
     * pressure (`TRIM_MEMORY_MODERATE` and above) and on `onLowMemory`. Registered at most once.
     */
    private fun watchMemory(context: Context) {
        // memoryWatch lives in the companion, so the callback is registered once per process, not
        // once per host.
        if (memoryWatch != null) return
        val watch = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Lower trim levels keep the warm view.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) releaseWarm(reason = "trimMemory")
            }

            override fun onLowMemory() {
                releaseWarm(reason = "lowMemory")
            }

            override fun onConfigurationChanged(newConfig: Configuration) = Unit
        }
        // Remember the watch only when registration succeeded.
        runCatching { context.registerComponentCallbacks(watch) }
            .onSuccess { memoryWatch = watch }
    }

    /**
     * Destroys the warm WebView and clears [processWarmed]. When [reason] is non-null, reports the
     * loss to the coordinator.
     */
    private fun releaseWarm(reason: String?) {
        // Both fields are cleared before destroy, so a failing destroy never leaves a stale
        // instance or a true flag.
        val dying = warmed
        warmed = null
        processWarmed = false
        runCatching { dying?.destroy() }
        // A null reason comes from a failed warm-up, which is not reported as a lost prewarm.
        reason?.let { MiniAppRuntime.coordinator()?.reportPrewarmLost(it) }
    }

    /**
     * Opens [url] in [MiniAppActivity]. Parks [session] in [MiniAppSessionRegistry] first so the
     * activity can adopt it. A start failure clears the registry and reports
     * `onRenderProcessGone` to the session instead of crashing the host.
     */
    override fun load(url: String, session: MiniAppSession) {
        // Parked before startActivity, so the session is already there when the activity adopts
        // it.
        MiniAppSessionRegistry.park(session, this)
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
        // an Activity.
        val intent = Intent(context, MiniAppActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MINI_APP_URL_EXTRA, url)
        runCatching { context.startActivity(intent) }.onFailure {
            Logger.warn("config", "Mini-app activity could not start: ${it.message}")
            // The registry is cleared before reporting, so the session is not left parked for an
            // activity that never starts.
            MiniAppSessionRegistry.clear()
            session.onRenderProcessGone()
        }
    }

    /**
     * Delivers [json] into the content through the live activity, if any.
     */
    override fun send(json: String) {
        activity?.dispatch(json)
    }

    /**
     * Stores a fresh [MiniAppStatusBar] and tells the live activity (if any) to refresh its status
     * bar.
     */
    override fun applyStatusBar(content: StatusBarContent, hidden: Boolean) {
        statusBar = MiniAppStatusBar(content, hidden)
        activity?.refreshStatusBar()
    }

    /**
     * Tears the content down: clears [MiniAppSessionRegistry] and closes the live activity.
     * [onDestroyed] runs immediately when no activity is attached, otherwise once the activity
     * reports its surface destroyed, or right away if closing it fails.
     */
    override fun teardown(onDestroyed: () -> Unit) {
        val live = activity
        // Detached before closing, so send and applyStatusBar stop reaching the closing activity.
        activity = null
        MiniAppSessionRegistry.clear()
        if (live == null) {
            onDestroyed()
            return
        }
        // Stored before close, so a surfaceDestroyed that arrives during close still finds the
        // completion.
        pendingDestroyed = onDestroyed
        runCatching { live.close() }.onFailure {
            Logger.warn("config", "Mini-app teardown failed: ${it.message}")
            // Close failed, so no surfaceDestroyed is expected and the completion fires here
            // instead.
            notifyDestroyed()
        }
    }

    // region MiniAppActivity access (same module; never exposed on the MiniAppHost contract)

    /**
     * Registers [activity] as the current content target.
     */
    internal fun attach(activity: MiniAppActivity) {
        this.activity = activity
    }

    /**
     * Drops [activity] as the target, but only if it is still the current one, so a late
     * `onDestroy` of a stale activity can never orphan a fresher one.
     */
    internal fun detach(activity: MiniAppActivity) {
        if (this.activity === activity) this.activity = null
    }

    /**
     * Notifies the host that the activity's surface has been released; fires the pending teardown
     * completion at most once.
     */
    internal fun surfaceDestroyed() {
        notifyDestroyed()
    }

    private fun notifyDestroyed() {
        // The completion is taken and cleared before it is invoked, so a repeat call finds null
        // and it runs once.
        val pending = pendingDestroyed
        pendingDestroyed = null
        pending?.invoke()
    }

    // endregion

    companion object {
        /**
         * The memory-pressure watch registered by [watchMemory], or null when none is registered.
         */
        @Volatile internal var memoryWatch: ComponentCallbacks2? = null

        /**
         * The single warm [WebView]; null until the first prewarm and after a release. Process-wide.
         */
        @Volatile private var warmed: WebView? = null

        /**
         * Whether the warm WebView has been created successfully and not released since.
         * Process-wide.
         */
        @Volatile private var processWarmed = false

        /** Test hook: clears process-wide prewarm state between unit tests. */
        internal fun resetPrewarmStateForTest() {
            runCatching { warmed?.destroy() }
            warmed = null
            processWarmed = false
            memoryWatch = null
        }
    }
}
