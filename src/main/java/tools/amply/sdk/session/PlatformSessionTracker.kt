/*
 * Follows the app's activities through Application lifecycle callbacks and turns them into a
 * session state machine published as a StateFlow of SessionEvent. Each callback updates activity
 * counters and a weakly held activity map, then drives setState. When the last started activity
 * stops outside a configuration change, the session moves to MAY_STOP and a delayed main-looper
 * message is posted; unless a resume cancels it, that message ends the session as STOPPED. Each
 * activity transition is also recorded with a numeric code and emitted on a separate flow, and the
 * previous code decides whether launch options are COLD or HOT. Nothing is tracked until init
 * registers the callbacks.
 */
package tools.amply.sdk.session

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.util.Pair
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class PlatformSessionTracker :
    Handler.Callback,
    Application.ActivityLifecycleCallbacks,
    SessionTracker {
    private var mWeakContext: WeakReference<Context?> = WeakReference(null)

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private var isActivityOnScreen = false
    private var isActivityChangingConfiguration = false
    private var startedActivitiesCount = 0
    private var mResumedCounter = 0

    /**
     * Messages are delivered on the main thread to handleMessage below, which is how delayed
     * session finishes and disposals run.
     */
    private val mHandler = Handler(Looper.getMainLooper(), this)
    /**
     * Read each time a finish is scheduled, so changing finishSessionTimeout affects only later
     * MAY_STOP transitions, not a finish already pending.
     */
    private var mFinishSessionTimeout = DEFAULT_FINISH_SESSION_TIMEOUT

    var isInitialized: Boolean = false
        private set

    /**
     * Keyed by the activity's hashCode; foregroundActivity relies on the insertion order, and the
     * weak references let activities be collected.
     */
    private val mActivityRef: LinkedHashMap<Int, WeakReference<Activity?>> =
        LinkedHashMap<Int, WeakReference<Activity?>>()
    private var mResumedActivityRef: WeakReference<Activity?>? = null

    private val mActivityStateSubject = MutableStateFlow<Pair<Int, Activity>?>(null)
    private var mCurrentActivityState: Pair<Int, Activity>? = null

    private var mScreenStateObservable: StateFlow<Intent?>? = null

    private val mSessionStateSubject: MutableStateFlow<SessionEvent> =
        MutableStateFlow(SessionEvent.INITIAL)
    /**
     * The flow starts at INITIAL while this starts at STOPPED, so the first resume passes the
     * equality check in setState and emits STARTED.
     */
    private var currentState: SessionEvent = SessionEvent.STOPPED

    /**
     * Set only on reaching STARTED and cleared on STOPPED; setState ignores MAY_STOP requests
     * while it is false.
     */
    private var isSessionUp = false

    private var sessionLaunchOptions: SessionLaunchOptions? = null

    val resumedActivity: Activity?
        get() = mResumedActivityRef?.get()

    val foregroundActivity: Activity?
        get() {
            // Walk activities from the most recently created one.
            val activityReferences = mActivityRef.values.toList()
            // Walking backwards skips entries whose activity has been collected; null comes back
            // only when every reference is cleared.
            for (i in activityReferences.size - 1 downTo 0) {
                val activityReference = activityReferences[i]
                val activity = activityReference.get()
                if (activity != null) {
                    return activity
                }
            }
            return null
        }

    override fun state(): StateFlow<SessionEvent> {
        return mSessionStateSubject
    }

    fun asActivityObservable(): StateFlow<Pair<Int, Activity>?> {
        return mActivityStateSubject
    }

    var finishSessionTimeout: Long
        get() = mFinishSessionTimeout
        set(timeout) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "[Session] timeout set: " + timeout + "ms")
            }
            mFinishSessionTimeout = timeout
        }


    /**
     * Later calls only log; registering the callbacks is what makes the lifecycle methods below
     * start firing, and the application is held only weakly.
     */
    @Synchronized
    fun init(app: Application) {

        if (isInitialized) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Already initialized")
            }
            return
        }

        mWeakContext = WeakReference<Context?>(app)
        app.registerActivityLifecycleCallbacks(this)

        isInitialized = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        mActivityRef.put(activity.hashCode(), WeakReference<Activity?>(activity))
        // The map just went from empty to one entry, so a disposal that onActivityDestroyed
        // scheduled when the last activity went away is withdrawn.
        if (mActivityRef.size == 1) {
            cancelAction(MSG_DISPOSE_SCREEN_OBSERVABLE)
        }

        registerActivityEvent(activity, 100)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivitiesCount++

        if ((startedActivitiesCount == 1) && !isActivityChangingConfiguration) {
            // After a rotation, the flag left by onActivityStopped keeps this start from being
            // treated as the app coming back on screen.
            isActivityOnScreen = true
        }
        // Runs before registerActivityEvent, so mCurrentActivityState still holds the previous
        // event, for example code 100 on a cold launch.
        defineSessionLaunchOption(activity)
        registerActivityEvent(activity, 101)

        // The configuration-change flag applies to one start only.
        isActivityChangingConfiguration = false
    }

    override fun onActivityResumed(activity: Activity) {
        mResumedCounter++
        mResumedActivityRef = mActivityRef[activity.hashCode()]

        // Every resume asks for STARTED; when already STARTED setState returns at once, and from
        // MAY_STOP it cancels the pending finish.
        setState(SessionEvent.STARTED)
        registerActivityEvent(activity, 102)
    }

    override fun onActivityPaused(activity: Activity) {
        mResumedCounter--
        if (mResumedCounter < 0) {
            // Clamped so that pauses without a counted resume, such as for an activity resumed
            // before init, cannot drive the counter negative.
            mResumedCounter = 0
        }
        mResumedActivityRef = null

        registerActivityEvent(activity, 200)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivitiesCount--
        if (startedActivitiesCount < 0) {
            startedActivitiesCount = 0
        }
        // During rotation the count briefly hits zero; reading isChangingConfigurations keeps that
        // from being taken as leaving the app.
        isActivityChangingConfiguration = activity.isChangingConfigurations
        if ((startedActivitiesCount == 0) && !isActivityChangingConfiguration) {
            isActivityOnScreen = false
            // Example: with one started activity, pressing Home takes the count from 1 to 0 and
            // requests MAY_STOP, which schedules STOPPED after the timeout.
            setState(SessionEvent.MAY_STOP)
        }

        registerActivityEvent(activity, 201)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}


    override fun onActivityDestroyed(activity: Activity) {
        mActivityRef.remove(activity.hashCode())
        if (mActivityRef.isEmpty()) {
            // Disposal waits 5000 ms and is cancelled if an activity is created before then.
            scheduleAction(
                MSG_DISPOSE_SCREEN_OBSERVABLE,
                DEFAULT_DISPOSE_SCREEN_OBSERVABLE_TIMEOUT
            )
        }

        registerActivityEvent(activity, 202)
    }

    val activityRef: LinkedHashMap<Int, WeakReference<Activity?>>
        get() = mActivityRef

    /**
     * Codes 100-102 mark created, started and resumed; 200-202 mark paused, stopped and destroyed,
     * matching the log lines below.
     */
    private fun registerActivityEvent(activity: Activity, @ActivityState state: Int) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            val activityName = activity.javaClass.simpleName
            when (state) {
                100 -> {
                    Log.i(TAG, "[ActivityState] Created : $activityName")
                }

                101 -> {
                    Log.i(TAG, "[ActivityState] Started : $activityName")
                }

                102 -> {
                    Log.i(TAG, "[ActivityState] Resumed : $activityName")
                }

                200 -> {
                    Log.i(TAG, "[ActivityState] Paused : $activityName")
                }

                201 -> {
                    Log.i(TAG, "[ActivityState] Stopped : $activityName")
                }

                202 -> {
                    Log.i(TAG, "[ActivityState] Destroyed : $activityName")
                }
            }
        }
        val newState = Pair<Int, Activity>(state, activity)
        mCurrentActivityState = newState
        // As a StateFlow, an equal (code, activity) pair is not re-emitted, and slow collectors
        // may see only the latest pair.
        mActivityStateSubject.tryEmit(newState)

    }

    @SuppressLint("SwitchIntDef")
    @Synchronized
    private fun setState(state: SessionEvent) {
        // Repeat requests, such as a resume while already STARTED, change nothing and emit
        // nothing.
        if (this.currentState == state) {
            return
        }
        // No session is up, so there is nothing to wind down.
        if ((state == SessionEvent.MAY_STOP) && !isSessionUp) {
            return
        }

        when (this.currentState) {
            // A direct stop from STARTED first emits MAY_STOP, then falls through to become
            // STOPPED, so observers get both steps.
            SessionEvent.STARTED -> if (state == SessionEvent.STOPPED) {
                this.currentState = SessionEvent.MAY_STOP
                notifyObservers()
            }

            // Resuming within the timeout drops the scheduled finish and emits MERGED instead of
            // STARTED, so the old session continues; the state then becomes STARTED without
            // another emit.
            SessionEvent.MAY_STOP -> if ((state == SessionEvent.STARTED) && isSessionUp) {
                cancelAction(MSG_FINISH_SESSION)
                this.currentState = SessionEvent.MERGED
                notifyObservers()
                this.currentState = SessionEvent.STARTED
                return
            }

            SessionEvent.STOPPED -> if (state == SessionEvent.MAY_STOP) {
                return
            }

            else -> {}
        }

        this.currentState = state

        when (this.currentState) {
            SessionEvent.STARTED -> isSessionUp = true
            // Example: with the default 2000 ms, if no activity resumes within two seconds,
            // handleMessage requests STOPPED.
            SessionEvent.MAY_STOP -> scheduleAction(MSG_FINISH_SESSION, mFinishSessionTimeout)
            SessionEvent.STOPPED -> isSessionUp = false
            else -> {}
        }

        notifyObservers()
    }

    @Synchronized
    private fun notifyObservers() {
        mSessionStateSubject.tryEmit(currentState)
    }


    /**
     * Stops immediately instead of waiting out the timeout; from STARTED the emitted values still
     * pass through MAY_STOP, and nothing happens if already STOPPED.
     */
    fun forceStopSession() {
        cancelAction(MSG_FINISH_SESSION)
        setState(SessionEvent.STOPPED)
    }

    private fun scheduleAction(msg: Int, delay: Long) {
        // Removing first keeps at most one message of each kind queued, so the delay restarts from
        // now.
        mHandler.removeMessages(msg)
        mHandler.sendEmptyMessageDelayed(msg, delay)
    }

    private fun cancelAction(msg: Int) {
        mHandler.removeMessages(msg)
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_FINISH_SESSION -> setState(SessionEvent.STOPPED)
            MSG_DISPOSE_SCREEN_OBSERVABLE -> {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Dispose screen state observable")
                }
            }

        }
        // Returning false lets Handler also call its own handleMessage, which does nothing by
        // default.
        return false
    }

    private fun defineSessionLaunchOption(activity: Activity) {
        // With exactly one tracked activity, a previous code of 100 means it was just created
        // (COLD); any other code, such as 201 after coming back from the background, means HOT.
        if (mActivityRef.size == 1) {
            // 100: the previous activity event was a creation
            val sessionType = if (mCurrentActivityState!!.first == 100)
                SessionType.COLD
            else
                SessionType.HOT

            val intent = activity.intent
            sessionLaunchOptions = SessionLaunchOptions(
                sessionType,
                if (intent != null && intent.data != null) intent.data.toString() else null,
                intent?.extras
            )
        } else if (currentState == SessionEvent.STOPPED) {
            // With several activities tracked, a start while STOPPED counts as a HOT launch;
            // otherwise the existing options are kept.
            val intent = activity.intent
            sessionLaunchOptions = SessionLaunchOptions(
                SessionType.HOT,
                if (intent != null && intent.data != null) intent.data.toString() else null,
                intent?.extras
            )
        }
    }


    class SessionLaunchOptions(
        var sessionType: SessionType,
        var url: String?,
        var extras: Bundle?
    ) {
        override fun toString(): String {
            return "SessionLaunchOptions{" +
                    "sessionType=" + sessionType +
                    ", url='" + url + '\'' +
                    ", extras=" + extras +
                    '}'
        }
    }

    enum class SessionType {
        COLD,
        HOT
    }

    companion object {
        const val TAG: String = "SessionTracker"

        private const val MSG_FINISH_SESSION = 123
        private const val MSG_DISPOSE_SCREEN_OBSERVABLE = 223

        private const val DEFAULT_FINISH_SESSION_TIMEOUT = 2000L
        private const val DEFAULT_DISPOSE_SCREEN_OBSERVABLE_TIMEOUT = 5000L

        private var sInstance: SessionTracker? = null
    }

}
