package tools.amply.sdk.datasets

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale
import java.util.TimeZone
import tools.amply.sdk.core.AmplySDKInterface

/** [DeviceDataSet] read from Android: [Build], the default [Locale], the app's package and screen. */
class PlatformDeviceDataSet(
    private val applicationContext: Context,
    private val advertisingClient: AdvertisingClient,
    private val appIdClient: AppIdClient,
) : DeviceDataSet {

    override val osName: String = "Android"
    override val osVersionRaw: String = Build.VERSION.RELEASE.orEmpty()
    override val deviceModel: String = Build.MODEL.orEmpty()

    /** The app's own package; null only if the system doesn't know it. */
    private val packageInfo: PackageInfo? by lazy {
        try {
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    override fun getLocaleTag(): String = Locale.getDefault().toLanguageTag()

    override fun getPlatform(): Platform = Platform.ANDROID

    override suspend fun getProperties(): Map<String, Any> {
        val appVersion = packageInfo?.versionName.orEmpty()
        val metrics = applicationContext.resources.displayMetrics
        val properties = mutableMapOf<String, Any>(
            "platform" to getPlatform().name.lowercase(),
            "osName" to osName,
            "osVersion" to osVersionRaw,
            "deviceModel" to deviceModel,
            "deviceManufacturer" to Build.MANUFACTURER.orEmpty(),
            "locale" to getLocaleTag(),
            "language" to Locale.getDefault().language,
            "timezone" to TimeZone.getDefault().id,
            "screenWidth" to metrics.widthPixels,
            "screenHeight" to metrics.heightPixels,
            "screenDensity" to metrics.density.toDouble(),
            "appVersion" to appVersion,
            "appVersionNormalized" to normalizeVersion(appVersion),
            "sdkVersion" to AmplySDKInterface.VERSION,
        )
        packageInfo?.let { properties["appBuild"] = versionCode(it) }
        advertisingClient.getAdvertisingId()?.let { properties["advertisingId"] = it }
        appIdClient.getAppSetId()?.let { properties["appSetId"] = it }
        return properties
    }

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
}

/**
 * The leading dotted number of [raw] as `major.minor.patch`, missing parts as 0 and leading zeros
 * dropped: `1.2` gives `1.2.0`, `2.01.3-beta (45)` gives `2.1.3`; empty when [raw] has no number.
 */
internal fun normalizeVersion(raw: String): String {
    val numeric = Regex("\\d+(\\.\\d+)*").find(raw)?.value ?: return ""
    val parts = numeric.split('.').take(3).map { it.trimStart('0').ifEmpty { "0" } }
    return (parts + List(3 - parts.size) { "0" }).joinToString(".")
}
