/*
 * Drives trigger matching through a live session. A system event named open_offer must not fire
 * the custom-trigger campaign, the custom open_offer must deliver its deep link, and not_a_trigger
 * is only stored. It then checks the stored properties of both open_offer events, the single
 * CampaignShown record and the triggered-event data set for open_offer.
 */
package tools.amply.sdk

import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventType

/** A tracked event is stored with its attributes, counted, matched, and its campaign runs. */
@RunWith(RobolectricTestRunner::class)
class TrackTest {

    @Test
    fun trackedEventIsStoredCountedAndRunsTheMatchingCampaign() {
        val amply = startAmply()
        val links = Collections.synchronizedList(mutableListOf<Pair<String, Map<String, Any?>>>())
        // Listener calls come from SDK work, so the (url, info) pairs go into a synchronized list.
        amply.registerDeepLinkListener { url, info -> links += url to info; true }
        val activity = resumeActivity()
        fun recent() = runBlocking { amply.getRecentEvents(100) }

        // A system event is not the custom trigger event of the same name.
        amply.trackSystemEvent("open_offer", mapOf("via" to "system"))
        // Waiting for the system event to be stored orders it before the custom one, so the custom
        // event is the latest open_offer.
        waitUntil("the system event stored") { recent().any { it.name == "open_offer" } }
        amply.track("open_offer", mapOf("plan" to "annual", "seats" to 3))
        amply.track("not_a_trigger")
        waitUntil("the deep link and the unmatched event") {
            links.isNotEmpty() && recent().any { it.name == "not_a_trigger" }
        }
        // The extra 300 ms lets a second, unwanted deep link show up before links is checked for
        // exactly one entry.
        pump(300)

        assertEquals(listOf("example://offer?id=42"), links.map { it.first })
        assertEquals("cmp-deeplink", links[0].second["campaignId"])
        val events = recent()
        val custom = events.single { it.name == "open_offer" && it.type == EventType.CUSTOM }
        // The Int 3 reads back as 3L, so integer properties come back from storage as Long.
        assertEquals(mapOf("plan" to "annual", "seats" to 3L), custom.properties)
        val system = events.single { it.name == "open_offer" && it.type == EventType.SYSTEM }
        assertEquals(mapOf("via" to "system"), system.properties)
        assertEquals(listOf("cmp-deeplink"), events.filter { it.name == "CampaignShown" }.map { it.properties["campaignId"] })
        // The aggregates name the latest (custom) open_offer, counted once.
        val counted = runBlocking { amply.getDataSetSnapshot(DataSetType.TriggeredEvent("open_offer")) }
        // A count of 1 shows that only one of the two stored open_offer events is counted under
        // this trigger.
        assertEquals(1, counted["globalCounter"])
        assertNotNull(counted["lastTriggeredTs"])
        activity.pause().stop()
    }
}
