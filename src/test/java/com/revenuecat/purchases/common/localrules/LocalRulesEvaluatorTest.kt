/*
 * Exercises LocalRulesEvaluator.match and the RulesEngine expression language beneath it. A fixed
 * clock, a fixed user and one custom dimension make every predicate's outcome predictable. The
 * tests cover first-match order, unresolved variables, how a parse error is reported only when no
 * later rule matches, provider failure, the extra-condition hook, and each operator along with its
 * failure kinds.
 */
package com.revenuecat.purchases.common.localrules

import com.revenuecat.purchases.common.DateProvider
import com.revenuecat.purchases.common.workflows.WorkflowTriggerAction.Branch.Condition
import com.revenuecat.purchases.rules.RulesEngine
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRulesEvaluatorTest {
    private val clock = object : DateProvider {
        // Time is pinned at 5,000 ms, so the predicate `now == 5000` holds.
        override val now = Date(5_000)
    }
    /**
     * The evaluator has no dimension providers, and user-1 is the app user id that predicates see
     * as app_user_id.
     */
    private val evaluator = LocalRulesEvaluator(emptyList(), { "user-1" }, clock)
    private val pro = mapOf("plan" to RulesDimensionValue.StringValue("pro"))

    /**
     * Each predicate's destination is its list index. The matched destination therefore names
     * which rule won, and the custom variables are reachable as custom.plan.
     */
    private fun match(vararg predicates: String) = runBlocking {
        evaluator.match(predicates.mapIndexed { index, predicate -> Condition(predicate, "$index") }, pro)
    }

    @Test
    fun matchReturnsTheFirstMatchingRuleInListOrder() {
        // Rule 0 fails and rule 1 holds. The "true" at index 2 is never reached, so the result is
        // "1".
        val matched = match("custom.plan == \"free\"", "custom.plan == \"pro\" && app_user_id == \"user-1\"", "true")

        assertEquals("1", matched.getOrThrow()?.destinationStepId)
    }

    @Test
    fun unresolvedVariableIsAPlainNonMatch() {
        // A missing variable gives a null match rather than a failure.
        assertNull(match("custom.missing == 1").getOrThrow())
    }

    @Test
    fun parseErrorFailsWithItsIndexOnlyWhenNoLaterRuleMatches() {
        // The parse error at index 0 is ignored because index 1 matches.
        assertEquals("1", match("(", "now == 5000").getOrThrow()?.destinationStepId)

        // Here no rule matches, so the parse error surfaces, carrying its index of 1.
        val failure = match("custom.plan == \"free\"", "(", "false").exceptionOrNull()
        assertEquals(1, (failure as LocalRulesEvaluationException.PredicateEvaluation).index)
    }

    @Test
    fun failingProviderGivesDimensionResolution() {
        val provider = object : RulesDimensionProvider {
            override suspend fun dimensions(): Result<Map<String, RulesDimensionValue>> =
                Result.failure(IllegalStateException("offline"))
        }
        // A failing provider fails the whole match before any predicate runs, even the predicate
        // "true".
        val failure = runBlocking {
            LocalRulesEvaluator(listOf(provider), { null }, clock).match(listOf(Condition("true", "a"))).exceptionOrNull()
        }

        assertTrue(failure is LocalRulesEvaluationException.DimensionResolution)
    }

    @Test
    fun falseAdditionalConditionSkipsATruePredicate() {
        val matched = runBlocking {
            // The additional condition vetoes rule "a" even though its predicate holds, so
            // matching moves on to "b".
            evaluator.match(
                rules = listOf(Condition("true", "a"), Condition("true", "b")),
                customVariables = emptyMap(),
                logPrefix = "",
                entryCheckpointIdentifier = null,
                additionalCondition = { rule, _ -> Result.success(rule.destinationStepId != "a") },
                predicateFor = { it.matchPredicate() },
            )
        }

        assertEquals("b", matched.getOrThrow()?.destinationStepId)
    }

    @Test
    fun rulesEngineOperators() {
        // The count is a double, so the literals 3 and 2.5 compare numerically, and "none" is a
        // present variable whose value is null.
        val variables = mapOf("custom.plan" to "pro", "custom.count" to 3.0, "custom.on" to true, "none" to null)
        val holding = listOf(
            "custom.plan == \"pro\"", "custom.plan != \"free\"", "custom.count == 3", "custom.count > 2.5",
            "custom.count >= 3", "custom.count < 4", "custom.count <= 3", "\"a\" < \"b\"", "none == null",
            "!(custom.on == false)", "false || custom.on", "true && !false", "!(false && missing.x)",
            "true || missing.x", "\"say \\\"hi\\\"\" == \"say \\\"hi\\\"\"", "-1 < 0",
        )
        // The predicate is used as the assertion message. Short-circuiting lets `missing.x` go
        // unresolved on the right of `false &&` and `true ||`.
        holding.forEach { assertEquals(it, true, RulesEngine.evaluate(it, variables).getOrNull()) }
        // The expression 3 < 3 is false and !true is false, so the disjunction is false.
        assertEquals(false, RulesEngine.evaluate("custom.count < 3 || !custom.on", variables).getOrNull())

        assertTrue(RulesEngine.evaluate("missing.x", variables).exceptionOrNull() is RulesEngine.EvaluationException.UnresolvedVariable)
        // These cases are, in order: comparing a number with a string, a non-boolean result, an
        // unbalanced parenthesis, two adjacent operands, a single "=" and negating a number.
        listOf("custom.count < \"a\"", "custom.plan", "(true", "true true", "1 = 1", "!custom.count").forEach {
            assertTrue(it, RulesEngine.evaluate(it, variables).exceptionOrNull() is RulesEngine.EvaluationException.InvalidRule)
        }
    }
}
