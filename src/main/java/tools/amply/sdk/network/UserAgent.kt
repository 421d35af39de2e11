/*
 * Assembles a User-Agent value of the form product (platform; device), passing every field through
 * clean so stray parentheses, semicolons or control characters cannot break that layout.
 */
package tools.amply.sdk.network

import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.datasets.DeviceDataSet

fun buildUserAgent(sdkVersion: String, osName: String, osVersion: String, deviceModel: String): String {
    // A version that cleans to empty yields bare "AmplySDK" with no trailing slash.
    val product = clean(sdkVersion).let { if (it.isEmpty()) "AmplySDK" else "AmplySDK/$it" }
    val platform = listOf(osName, osVersion)
        .map { clean(it) }
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    val device = clean(deviceModel)
    val parts = listOf(platform, device).filter { it.isNotEmpty() }.joinToString("; ")
    // Empty parts drop out, e.g. ("1.2", "Android", "14", "") gives "AmplySDK/1.2 (Android 14)";
    // if all are empty, only the product is returned.
    return if (parts.isEmpty()) product else "$product ($parts)"
}

fun deviceUserAgent(deviceDataSet: DeviceDataSet): String = buildUserAgent(
    sdkVersion = AmplySDKInterface.VERSION,
    osName = deviceDataSet.osName,
    osVersion = deviceDataSet.osVersionRaw,
    deviceModel = deviceDataSet.deviceModel
)

// Keeps printable ASCII minus the comment delimiters, collapsing whitespace
private fun clean(value: String): String {
    return value
        .filter { it.code in 0x20..0x7e && it != '(' && it != ')' && it != ';' }
        .replace(Regex("\\s+"), " ")
        .trim()
}
