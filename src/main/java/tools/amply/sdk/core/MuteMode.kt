package tools.amply.sdk.core

/**
 * How far the SDK is switched off, set by the server's `settings.mute` level. Each level keeps
 * the switches of the one below it off and turns one more off.
 */
enum class MuteMode(val level: Int) {
    /** Everything runs. */
    NONE(0),

    /** No campaign is evaluated or activated. */
    CAMPAIGNS(1),

    /** Also nothing is uploaded to the backend. */
    NETWORK(2),

    /** Also nothing is stored locally. */
    STORAGE(3),

    /** Also no config is fetched, and the SDK does not initialize at the next start. */
    FULL(4);

    val isCampaignsEnabled: Boolean get() = level < CAMPAIGNS.level
    val isNetworkEnabled: Boolean get() = level < NETWORK.level
    val isStorageEnabled: Boolean get() = level < STORAGE.level
    val isConfigFetchEnabled: Boolean get() = level < FULL.level
    val isInitEnabled: Boolean get() = level < FULL.level

    companion object {
        /** The mode for a server [level]; below 0 gives [NONE], above the highest gives [FULL]. */
        fun fromLevel(level: Int): MuteMode =
            entries.lastOrNull { it.level <= level } ?: NONE
    }
}
