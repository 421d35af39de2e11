/*
 * Checks the parts gates are built from, one at a time: URL keying and query parsing as pure
 * functions, GateRegistry's replace and withdraw rules, and ResolutionCoordinator's single-outcome
 * rule. Each coordinator test builds a Probe that records every decision and report, drives the
 * coordinator by hand with resolve, failOpen, cancel and startTimeout, then compares the recorded
 * lists. Timeouts are started on a Default-dispatcher scope, so those tests sleep or poll before
 * they read.
 */
package tools.amply.sdk.core

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.CampaignResult
import tools.amply.sdk.actions.UnavailableReason

/** The rules gates rest on: URL keys and parameters, the registry, the coordinator. */
@RunWith(RobolectricTestRunner::class)
class GateRulesTest {

    /**
     * Timeouts started on this scope run off the test thread, so the Probe lists must accept
     * writes from another thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * The optional report hook runs after the report is recorded, so a test can make reporting
     * throw.
     */
    private class Probe(policy: AbortPolicy, report: (CampaignResult, UnavailableReason?) -> Unit = { _, _ -> }) {
        val decisions = CopyOnWriteArrayList<GateDecision>()
        val reports = CopyOnWriteArrayList<Pair<CampaignResult, UnavailableReason?>>()
        val coordinator = ResolutionCoordinator(
            policy, Dispatchers.Unconfined, { decisions += it }, { result, why -> reports += result to why; report(result, why) }, {}, null,
        )
    }

    private val presenter = object : CampaignPresenter {
        override fun present(params: Map<String, String>, info: Map<String, Any>, coordinator: ResolutionCoordinator) {}
        override fun dismiss() {}
    }

    @Test
    fun gateUrlsAreKeyedWithoutQueryAndTheirParametersDecoded() {
        // Scheme and host are lowercased and the path keeps its case; surrounding spaces, a
        // trailing slash, the query and the fragment are dropped. A string with no scheme stays as
        // given.
        assertEquals("amply://gate/Paywall", canonicalUrlKey(" AMPLY://Gate/Paywall/?plan=annual#top "))
        assertEquals("Paywall_Gate", canonicalUrlKey("Paywall_Gate"))
        // A repeated key keeps its last value (a=3), an empty pair or empty key is skipped, a bare
        // key maps to "", an invalid escape stays raw, and anything after # is ignored.
        assertEquals(
            mapOf("a" to "3", "b" to "two words", "flag" to "", "bad" to "%zz"),
            parseQueryParams("x://h/p?a=1&b=two%20words&&=x&flag&a=3&bad=%zz#c=4"),
        )
        assertEquals(emptyMap<String, String>(), parseQueryParams("x://h/p#a=1"))
    }

    @Test
    fun theRegistryReplacesByKeyAndUnregisterWithdrawsOnlyItsOwnPresenter() {
        val registry = GateRegistry()
        // A timeout of 0 falls back to the default, and lookup matches a differently cased URL
        // that carries a query.
        val first = registry.register("amply://gate/paywall", presenter, timeoutMs = 0)
        assertEquals(GateConfig.DEFAULT_TIMEOUT_MS, registry.lookup("AMPLY://gate/paywall?plan=x")!!.timeoutMs)
        // The trailing slash yields the same key, so this replaces the first registration; 500 ms
        // is below the minimum and is raised to it.
        val second = registry.register("amply://gate/paywall/", presenter, AbortPolicy.Proceed, 500)
        assertEquals(GateConfig.MIN_TIMEOUT_MS, registry.lookup("amply://gate/paywall")!!.timeoutMs)

        registry.unregister(first) // replaced: it leaves the newer registration alone
        assertSame(presenter, registry.lookup("amply://gate/paywall")!!.presenter)
        assertEquals(listOf("amply://gate/paywall"), registry.manifest("1.0").map { it.canonicalKey })

        // Withdrawing leaves an entry with no presenter that keeps its abort policy, but the entry
        // drops out of the manifest.
        registry.unregister(second)
        val withdrawn = registry.lookup("amply://gate/paywall")!!
        assertNull(withdrawn.presenter)
        assertEquals(AbortPolicy.Proceed, withdrawn.onAbort)
        assertTrue(registry.manifest("1.0").isEmpty())
        assertFalse(registry.isGate("amply://gate/other"))
    }

    @Test
    fun theFirstOutcomeSettlesTheCoordinatorAndLaterOnesAreIgnored() {
        val probe = Probe(AbortPolicy.Cancel)
        probe.coordinator.startTimeout(scope, 50)
        probe.coordinator.resolve(CampaignResult.Completed)
        probe.coordinator.resolve(CampaignResult.Dismissed)
        probe.coordinator.failOpen(UnavailableReason.PresenterFailed)
        // The timeout would have fired at 50 ms; waiting 200 ms shows the first outcome disarmed
        // it.
        Thread.sleep(200) // past the disarmed timeout
        assertEquals(listOf(GateDecision.Proceed(ProceedReason.Completed)), probe.decisions)
        assertEquals(listOf(CampaignResult.Completed to null), probe.reports)
    }

    @Test
    fun timeoutsAndUnavailableOutcomesFollowTheAbortPolicy() {
        val expected = mapOf(AbortPolicy.Proceed to GateDecision.Proceed(ProceedReason.FailOpen), AbortPolicy.Cancel to GateDecision.Cancelled)
        for ((policy, decision) in expected) {
            val timed = Probe(policy).apply { coordinator.startTimeout(scope, 20) }
            val reported = Probe(policy).apply { coordinator.resolve(CampaignResult.Unavailable) }
            val end = System.currentTimeMillis() + 5_000
            // Polls up to 5 s for the timer to fire; reported is read with no wait because its
            // resolve delivers before returning.
            while (timed.decisions.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
            assertEquals(listOf(decision), timed.decisions)
            assertEquals(listOf(CampaignResult.Unavailable to UnavailableReason.TimedOut), timed.reports)
            assertEquals(listOf(decision), reported.decisions)
            assertEquals(listOf(CampaignResult.Unavailable to UnavailableReason.PresenterReported), reported.reports)
        }
        // A fail-open lets the caller proceed whatever the policy.
        val failed = Probe(AbortPolicy.Cancel).apply { coordinator.failOpen(UnavailableReason.PresenterFailed) }
        assertEquals(listOf(GateDecision.Proceed(ProceedReason.FailOpen)), failed.decisions)
    }

    @Test
    fun aCancelledCoordinatorDeliversNothingAndAFailedReportStillDelivers() {
        val cancelled = Probe(AbortPolicy.Proceed)
        cancelled.coordinator.startTimeout(scope, 20)
        cancelled.coordinator.cancel()
        cancelled.coordinator.resolve(CampaignResult.Completed)
        Thread.sleep(200)
        assertTrue(cancelled.decisions.isEmpty())
        assertTrue(cancelled.reports.isEmpty())

        // The report hook throws, yet the decision still arrives, and Dismissed proceeds even
        // under the Cancel policy.
        val failing = Probe(AbortPolicy.Cancel) { _, _ -> error("store down") }
        failing.coordinator.resolve(CampaignResult.Dismissed)
        assertEquals(listOf(GateDecision.Proceed(ProceedReason.Dismissed)), failing.decisions)
    }
}
