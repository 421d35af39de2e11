package tools.amply.sdk.campaigns

import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.BackendStandIn
import tools.amply.sdk.pump
import tools.amply.sdk.resumeActivity
import tools.amply.sdk.startAmply
import tools.amply.sdk.waitUntil

/** CampaignManager's matching rules over src/test/resources/campaigns/rules.json. */
@RunWith(RobolectricTestRunner::class)
class CampaignRulesTest {

    @Test
    fun firstEligibleActionOfTheFirstMatchingCampaignRuns() {
        val backend = BackendStandIn("src/test/resources/campaigns/rules.json")
        val amply = startAmply(configBaseUrl = backend.url, backendBaseUrl = backend.url)
        val links = Collections.synchronizedList(mutableListOf<String>())
        amply.registerDeepLinkListener { url, _ -> links += url; true }
        val activity = resumeActivity()

        amply.track("tap", mapOf("size" to "big"))
        amply.track("tap", mapOf("size" to "small"))
        amply.track("tap", mapOf("size" to "big"))
        amply.track("buy", mapOf("plan" to "monthly")) // trigger event params don't match
        amply.track("other") // not a trigger event
        amply.track("tap", mapOf("size" to "big")) // third big tap of the session
        amply.track("buy", mapOf("plan" to "annual"))
        waitUntil("five deep links", 15_000) { links.size >= 5 }
        pump(300)

        // No-id and non-object-action campaigns are dropped, the untriggered and targeted-out never
        // run, an unknown action type is dropped, an unpresentable mini-app falls through and so
        // does an action whose own rules fail.
        assertEquals(listOf("t://tap", "t://tap", "t://tap", "t://third-big", "t://buy"), links)
        val fetched = runBlocking { amply.getRecentEvents(100) }.first { it.name == "ConfigFetchFinished" }
        assertEquals(5L, (fetched.properties["campaigns"] as Number).toLong())
        activity.pause().stop()
    }
}
