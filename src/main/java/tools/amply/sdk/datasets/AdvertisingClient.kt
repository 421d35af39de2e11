package tools.amply.sdk.datasets

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.amply.sdk.logging.Logger

/** Reads the advertising id through Google Play services. */
class AdvertisingClient(private val context: Context) {

    /**
     * The advertising id; null when Play services are absent (as under Robolectric) or the user
     * has limited ad tracking. Runs off the main thread, which Play services refuse.
     */
    suspend fun getAdvertisingId(): String? = withContext(Dispatchers.IO) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
                .takeUnless { it.isLimitAdTrackingEnabled }
                ?.id
        } catch (e: Exception) {
            Logger.debug("device", "Advertising id unavailable: ${e.message}")
            null
        }
    }
}
