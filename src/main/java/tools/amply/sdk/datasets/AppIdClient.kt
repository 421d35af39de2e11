package tools.amply.sdk.datasets

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import tools.amply.sdk.logging.Logger

/** Reads the app-set id (the per-developer id of the device) through Google Play services. */
class AppIdClient(private val context: Context) {

    /**
     * The app-set id; null when Play services are absent or don't answer within
     * [APP_SET_ID_TIMEOUT_MS].
     */
    suspend fun getAppSetId(): String? {
        val task: Task<AppSetIdInfo> = try {
            AppSet.getClient(context).appSetIdInfo
        } catch (e: Exception) {
            Logger.debug("device", "App set id unavailable: ${e.message}")
            return null
        }
        return withTimeoutOrNull(APP_SET_ID_TIMEOUT_MS) {
            suspendCancellableCoroutine<String?> { continuation ->
                // The listener runs on the completing thread, so no main looper is needed. An id
                // arriving after a timeout is handed to the sinks and dropped.
                task.addOnCompleteListener(Executor { it.run() }) { completed ->
                    if (completed.isSuccessful) {
                        continuation.resume(completed.result.id, AppIdClientIdfvErrorSink)
                    } else {
                        Logger.debug("device", "App set id unavailable: ${completed.exception?.message}")
                        continuation.resume<Nothing?>(null, AppIdClientIdfvVoidErrorSink)
                    }
                }
            }
        }
    }

    private companion object {
        const val APP_SET_ID_TIMEOUT_MS = 2_000L
    }
}
