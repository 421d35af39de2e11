/*
 * Tests gates, where `trackGated` suspends until a presenter's outcome, a timeout or a policy
 * gives a `GateDecision`. With a presenter registered, the first result it passes to the
 * coordinator decides, and the shown and resolved system events follow. Without a gate, the
 * campaign action runs as an ordinary deep link and the caller proceeds. A presenter that never
 * answers, or a gate that has been withdrawn, resolves by the gate's `AbortPolicy`. The first test
 * also checks that the gate appears in the capability manifest uploaded at session stop.
 */
package tools.amply.sdk

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.CampaignResult
import tools.amply.sdk.core.GateDecision
import tools.amply.sdk.core.ProceedReason
import tools.amply.sdk.core.ResolutionCoordinator

/** Gates (`cmp-paywall` opens `amply://gate/paywall?plan=annual` on `paywall_gate`). */
@RunWith(RobolectricTestRunner::class)
class GatesTest {

    private val events = RecordedSystemEvents()

    /**
     * `trackGated` runs on the IO dispatcher while the test thread polls, so the test thread stays
     * free during the SDK's work; `await` then returns at once.
     */
    private fun Amply.gated(event: String): GateDecision? {
        val call = CoroutineScope(Dispatchers.IO).async { trackGated(event) }
        waitUntil("trackGated($event)") { call.isCompleted }
        return runBlocking { call.await() }
    }

    /**
     * Wraps a lambda as a `CampaignPresenter`; `dismiss` does nothing, so no test here checks
     * dismissal.
     */
    private fun presenter(onPresent: (Map<String, String>, Map<String, Any>, ResolutionCoordinator) -> Unit) =
        object : CampaignPresenter {
            override fun present(params: Map<String, String>, info: Map<String, Any>, coordinator: ResolutionCoordinator) =
                onPresent(params, info, coordinator)
            override fun dismiss() {}
        }

    @Test
    fun aRegisteredGatePresentsTheCampaignAndThePresenterOutcomeDecides() {
        val (amply, activity) = startWithCampaigns(events)
        val presented = CopyOnWriteArrayList<Pair<Map<String, String>, Map<String, Any>>>()
        // Registered without a policy or a timeout, so the SDK's defaults apply.
        amply.registerGate("amply://gate/paywall", presenter { params, info, coordinator ->
            presented += params to info
            // The presenter resolves inside `present` itself, so the decision can be ready as soon
            // as presenting ends.
            coordinator.resolve(CampaignResult.Dismissed)
            coordinator.resolve(CampaignResult.Completed) // ignored: the first outcome decides
        })

        // A `Dismissed` outcome maps to `Proceed(ProceedReason.Dismissed)`, so the caller goes on.
        assertEquals(GateDecision.Proceed(ProceedReason.Dismissed), amply.gated("paywall_gate"))
        val (params, info) = presented.single()
        // The query string of the campaign's URL becomes `params`, while the gate is registered
        // under the URL without the query.
        assertEquals(mapOf("plan" to "annual"), params)
        assertEquals("cmp-paywall", info["campaignId"])
        assertEquals("paywall_gate", info["triggeringEvent"])
        // `CampaignResolved` arrives asynchronously, after `trackGated` has returned.
        waitUntil("CampaignResolved") { events.named("CampaignResolved").isNotEmpty() }
        assertEquals("cmp-paywall", events.named("CampaignShown").single().properties["campaignId"])
        assertEquals(mapOf("campaignId" to "cmp-paywall", "result" to "Dismissed"), events.named("CampaignResolved").single().properties)

        // The capability manifest sent with the upload at session stop lists the gate.
        val before = Backend.shared.uploadedBodies().size
        // Stopping the activity ends the session, which is what triggers the upload.
        activity.pause().stop()
        // `drop(before)` skips bodies uploaded before the stop, so only the upload at session stop
        // can pass.
        waitUntil("an upload listing the gate") {
            Backend.shared.uploadedBodies().drop(before).any { "\"canonicalKey\":\"amply://gate/paywall\"" in it }
        }
    }

    @Test
    fun withoutAPresenterOutcomeTheGateFollowsItsAbortPolicy() {
        val (amply, activity) = startWithCampaigns(events)
        val links = CopyOnWriteArrayList<String>()
        amply.registerDeepLinkListener { url, _ -> links += url; true }

        // No gate: the campaign's action runs and the caller proceeds.
        assertEquals(GateDecision.Proceed(ProceedReason.FailOpen), amply.gated("paywall_gate"))
        // The deep-link listener gets the full URL, query included, when no gate takes the
        // campaign.
        assertEquals(listOf("amply://gate/paywall?plan=annual"), links)

        // A presenter that never answers: the timeout resolves by the Cancel policy.
        var shown = 0
        // The presenter counts its call but never resolves, so the 1,000 ms timeout decides by
        // `AbortPolicy.Cancel`.
        val token = amply.registerGate("amply://gate/paywall", presenter { _, _, _ -> shown++ }, AbortPolicy.Cancel, 1_000)
        assertEquals(GateDecision.Cancelled, amply.gated("paywall_gate"))

        // A withdrawn gate resolves by its policy without presenting.
        amply.unregisterGate(token)
        // After `unregisterGate` the registration is gone, but the policy it gave still decides
        // the result as `Cancelled`.
        assertEquals(GateDecision.Cancelled, amply.gated("paywall_gate"))

        waitUntil("two CampaignResolved") { events.named("CampaignResolved").size == 2 }
        // Only the two gate runs that found no outcome report an `unavailableReason`, in the order
        // they happened.
        assertEquals(listOf("TimedOut", "PresenterWithdrawn"), events.named("CampaignResolved").map { it.properties["unavailableReason"] })
        assertEquals(2, events.named("CampaignShown").size)
        // A count of one shows the withdrawn gate did not call the presenter.
        assertEquals(1, shown)
        // A single link shows that neither gate run fell back to the deep-link action.
        assertEquals(1, links.size)
        activity.pause().stop()
    }
}
