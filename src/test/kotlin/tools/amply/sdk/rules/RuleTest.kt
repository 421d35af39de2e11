package tools.amply.sdk.rules

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.datasets.DataSetType

/** A rule over data sets that are missing or partial fails instead of throwing. */
@RunWith(RobolectricTestRunner::class)
class RuleTest {

    private fun rule(logic: Map<String, Any?>) = Rule(listOf(DataSetType.Custom), logic)

    @Test
    fun missingDataSetsFailTheRule() {
        val isPro = rule(mapOf("==" to listOf(mapOf("var" to "@custom.plan"), "pro")))
        assertFalse(isPro.evaluate(emptyMap()))
        assertFalse(isPro.evaluate(mapOf("@custom" to emptyMap<String, Any>())))
        assertFalse(isPro.evaluate(mapOf("@custom" to "not a map")))
        assertTrue(isPro.evaluate(mapOf("@custom" to mapOf("plan" to "pro"))))
        // Absence itself can be the condition.
        assertTrue(rule(mapOf("!" to mapOf("var" to "@custom.plan"))).evaluate(emptyMap()))
        // A verdict that is not a Boolean (here the value read) fails the rule.
        assertFalse(rule(mapOf("var" to "@custom.plan")).evaluate(mapOf("@custom" to mapOf("plan" to "pro"))))
    }
}
