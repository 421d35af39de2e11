package tools.amply.sdk.content

/**
 * The `init.data` context delivered to an app at boot.
 */
data class InitContext(
    val locale: String,
    val platform: String,
    val safeAreaInsets: SafeAreaInsets,
    val presentation: String,
    val campaignId: String,
    val colorScheme: String,
    val variables: Map<String, Any>,
    val docDigest: String
)
