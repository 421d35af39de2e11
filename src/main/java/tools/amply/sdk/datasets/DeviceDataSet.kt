package tools.amply.sdk.datasets

/** The platform the SDK runs on; its lowercased name is what mini-apps see. */
enum class Platform {
    ANDROID,
}

/**
 * Device and app facts: read by the user agent and the mini-app runtime, and exposed to rules as
 * `@device` through [getProperties].
 */
interface DeviceDataSet {
    /** Operating system name, e.g. `Android`. */
    val osName: String

    /** Operating system version as the system reports it, e.g. `14`. */
    val osVersionRaw: String

    /** Device model, e.g. `Pixel 8`. */
    val deviceModel: String

    /** BCP 47 tag of the current locale, e.g. `en-US`. */
    fun getLocaleTag(): String

    fun getPlatform(): Platform

    /**
     * The device properties rules read as `@device` and sessions upload with the device, e.g.
     * `platform`, `osName`, `osVersion`, `deviceModel`, `locale`, `appVersion` and
     * `appVersionNormalized`. Ids that can't be had (no Play services) are left out. Reads the
     * advertising and app-set ids each call, so callers keep the result.
     */
    suspend fun getProperties(): Map<String, Any>
}
