package tools.amply.sdk.core

/**
 * Holds the current [MuteMode]. The level is kept in [SecureStorage], so a mute set by the
 * server still holds at the next start, before any config is fetched.
 */
internal object MuteManager {

    private const val KEY_MUTE_LEVEL = "mute_level"

    /** The current mode, read from the stored level. */
    val mode: MuteMode
        get() = MuteMode.fromLevel(SecureStorage.getInt(KEY_MUTE_LEVEL) ?: 0)

    /** Switches to [mode] and stores its level for later starts. */
    suspend fun update(mode: MuteMode) {
        SecureStorage.putInt(KEY_MUTE_LEVEL, mode.level)
    }
}
