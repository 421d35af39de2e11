package tools.amply.sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The JsonLogic rules that campaign targeting and triggering rest on. */
class JsonLogicEvaluatorTest {

    private val data = mapOf(
        "@triggeredEvent" to mapOf("name" to "buy", "params" to mapOf("price" to 9.5, "tags" to listOf("a", "b"))),
        "@custom" to mapOf("plan" to "", "level" to 3),
    )

    private fun eval(rule: Any?): Any? = JsonLogicEvaluator.evaluate(rule, data)

    private fun v(path: Any?, default: Any? = null): Map<String, Any?> =
        mapOf("var" to if (default == null) path else listOf(path, default))

    @Test
    fun varReadsDottedPathsListIndexesAndDefaults() {
        assertEquals("buy", eval(v("@triggeredEvent.name")))
        assertEquals("b", eval(v("@triggeredEvent.params.tags.1")))
        assertNull(eval(v("@triggeredEvent.params.nope.deeper")))
        assertEquals("none", eval(v("@device.model", "none")))
        assertEquals(data, eval(v("")))
    }

    @Test
    fun logicOperatorsFollowJsonLogicTruthiness() {
        assertEquals("", eval(mapOf("and" to listOf(true, v("@custom.plan"), "x"))))
        assertEquals("x", eval(mapOf("or" to listOf(0, v("@custom.plan"), "x"))))
        assertEquals(0, eval(mapOf("or" to listOf(false, 0))))
        assertEquals(true, eval(mapOf("!" to listOf(emptyList<Any>()))))
        assertEquals(true, eval(mapOf("!!" to listOf("0"))))
        assertEquals(false, eval(mapOf("!!" to v("@custom.missing"))))
    }

    @Test
    fun comparisonsIncludingBetweenAndMixedTypes() {
        assertEquals(true, eval(mapOf("==" to listOf("3", v("@custom.level")))))
        assertEquals(false, eval(mapOf("===" to listOf("3", v("@custom.level")))))
        assertEquals(true, eval(mapOf("!==" to listOf("3", 3))))
        assertEquals(true, eval(mapOf(">" to listOf(v("@triggeredEvent.params.price"), 9))))
        assertEquals(true, eval(mapOf(">" to listOf("10", "9"))))
        assertEquals(true, eval(mapOf("<" to listOf("apple", "banana"))))
        assertEquals(false, eval(mapOf("<" to listOf(null, 1))))
        assertEquals(true, eval(mapOf("<" to listOf(1, v("@custom.level"), 5))))
        assertEquals(false, eval(mapOf("<" to listOf(1, 5, 5))))
        assertEquals(true, eval(mapOf("<=" to listOf(1, 5, 5))))
        assertEquals(true, eval(mapOf(">=" to listOf(3, v("@custom.level")))))
    }

    @Test
    fun inSearchesStringsAndLists() {
        assertEquals(true, eval(mapOf("in" to listOf("uy", v("@triggeredEvent.name")))))
        assertEquals(true, eval(mapOf("in" to listOf("a", v("@triggeredEvent.params.tags")))))
        assertEquals(false, eval(mapOf("in" to listOf("c", v("@triggeredEvent.params.tags")))))
        assertEquals(false, eval(mapOf("in" to listOf("a", 42))))
    }

    @Test
    fun missingKeysAndUnknownOperators() {
        val missing = mapOf("missing" to listOf("@custom.plan", "@custom.level", "@user.id"))
        assertEquals(listOf("@custom.plan", "@user.id"), eval(missing))
        assertEquals(emptyList<Any>(), eval(mapOf("missing_some" to listOf(1, listOf("@user.id", "@custom.level")))))
        assertNull(eval(mapOf("regex" to listOf("a", "b"))))
        assertEquals(false, eval(mapOf("!!" to listOf(mapOf("nope" to 1)))))
    }
}
