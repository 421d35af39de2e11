/*
 * Checks MuteMode.fromLevel. The five switches are listed in the order they go off: levels 1 to 3
 * each turn off one more, and level 4 turns off the last two together. -1 gives NONE and 99 gives
 * FULL.
 */
package tools.amply.sdk.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** What each server mute level switches off. */
class MuteModeTest {

    @Test
    fun eachLevelSwitchesOffOneMorePart() {
        fun switches(mode: MuteMode) = listOf(
            mode.isCampaignsEnabled, mode.isNetworkEnabled, mode.isStorageEnabled,
            mode.isConfigFetchEnabled, mode.isInitEnabled,
        )
        assertEquals(listOf(true, true, true, true, true), switches(MuteMode.fromLevel(0)))
        assertEquals(listOf(false, true, true, true, true), switches(MuteMode.fromLevel(1)))
        assertEquals(listOf(false, false, true, true, true), switches(MuteMode.fromLevel(2)))
        assertEquals(listOf(false, false, false, true, true), switches(MuteMode.fromLevel(3)))
        assertEquals(listOf(false, false, false, false, false), switches(MuteMode.fromLevel(4)))
        assertEquals(MuteMode.NONE, MuteMode.fromLevel(-1))
        assertEquals(MuteMode.FULL, MuteMode.fromLevel(99))
    }
}
