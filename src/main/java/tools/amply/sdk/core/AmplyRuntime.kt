package tools.amply.sdk.core

import tools.amply.sdk.logging.Logger

/**
 * Process-level runtime state for the SDK.
 *
 * One process serves one project; the database and preference stores are named by constants, not
 * by `appId`, so a second project cannot be kept apart from the first. This object therefore latches
 * the first successful init for the process lifetime and makes every later `initialize` a no-op that
 * returns the existing instance.
 *
 * A failed init is latched as a failure rather than retried.
 */
internal object AmplyRuntime {

    private val lock = InitLock()
    private var core: AmplySDKInterface? = null
    private var platform: Any? = null
    private var ownerAppId: String? = null
    private var failure: Throwable? = null

    /** Result of [acquire]. [created] is true only for the caller that actually ran [build]. */
    class Handle<out P : Any>(val core: AmplySDKInterface, val platform: P, val created: Boolean)

    /**
     * Runs [build] at most once per process and returns the resulting core and its platform state.
     * Every caller after the first receives the first instance and never re-runs [build].
     */
    @Suppress("UNCHECKED_CAST")
    fun <P : Any> acquire(appId: String, build: () -> Pair<AmplySDKInterface, P>): Handle<P> {
        /**
         * Set inside the lock only when a core already exists under another appId, so the error is
         * logged after the lock is released.
         */
        var mismatchedWith: String? = null
        val handle = lock.withLock {
            // Once a build has failed, every later call throws here and wraps the first error as
            // the cause. Only resetForTests clears this.
            failure?.let { error ->
                throw IllegalStateException(
                    "Amply initialization already failed in this process and is not retried: ${error.message}",
                    error,
                )
            }

            core?.let { existing ->
                if (ownerAppId != appId) mismatchedWith = ownerAppId
                // Platform state is stored untyped, so P is whatever the first successful build
                // returned.
                return@withLock Handle(existing, platform as P, created = false)
            }

            // The failure is recorded before the rethrow, while core is still null. The next
            // caller therefore takes the failure branch instead of building again.
            val result = try {
                build()
            } catch (error: Throwable) {
                failure = error
                throw error
            }
            // These fields are assigned only after build returns, so a throwing build leaves no
            // partial state behind.
            core = result.first
            platform = result.second
            ownerAppId = appId
            Handle(result.first, result.second, created = true)
        }

        // Logged after the lock has been released.
        mismatchedWith?.let { owner ->
            Logger.error(
                "sdk",
                "Amply is already initialized for appId '$owner'; ignoring the configuration for '$appId'. "
                    + "One process serves one project — the database and preference stores are named by "
                    + "constants, not by appId, so a second project cannot be kept apart from the first."
            )
        }
        return handle
    }

    /** Clears the latch so unit tests can exercise the gate logic repeatedly in one process. */
    internal fun resetForTests() = lock.withLock {
        // Clears failure as well, so a test can build again after a failed init.
        core = null
        platform = null
        ownerAppId = null
        failure = null
    }
}
