/*
 * Tests parsing of workflow step gating from JSON and LocalRulesBranchResolver.resolveBranches. A
 * step's Branch actions are resolved to their first matching condition's destination, or to null,
 * while Navigate actions are left out of the result.
 */
package com.revenuecat.purchases.common.workflows

import com.revenuecat.purchases.common.DefaultDateProvider
import com.revenuecat.purchases.common.localrules.LocalRulesEvaluator
import com.revenuecat.purchases.common.localrules.RulesDimensionValue
import com.revenuecat.purchases.common.workflows.WorkflowTriggerAction.Branch.Condition
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkflowsTest {
    /**
     * Gating is parsed from a generic JSON element, so input that is not an object can be tried as
     * well.
     */
    private fun gating(json: String) = parseWorkflowStepGating(Json.parseToJsonElement(json))

    @Test
    fun stepGating() {
        assertEquals(WorkflowStepGating.Soft, gating("""{"type":"soft"}"""))
        assertEquals(WorkflowStepGating.Hard(setOf("pro", "plus")), gating("""{"type":"hard","entitlement_identifiers":["pro","plus"]}"""))
        // These are all invalid: soft with identifiers, hard with none, duplicate identifiers, a
        // non-string identifier, a blank identifier, a missing list, a non-string type, an unknown
        // type and a non-object.
        listOf(
            """{"type":"soft","entitlement_identifiers":[]}""", """{"type":"hard","entitlement_identifiers":[]}""",
            """{"type":"hard","entitlement_identifiers":["pro","pro"]}""", """{"type":"hard","entitlement_identifiers":["pro",3]}""",
            """{"type":"hard","entitlement_identifiers":[" "]}""", """{"type":"hard"}""", """{"type":1}""", """{"type":"other"}""", "[]",
        ).forEach { assertEquals(it, WorkflowStepGating.Invalid, gating(it)) }
    }

    @Test
    fun resolveBranchesTakesEachBranchsFirstMatchAndLeavesPlainActionsOut() {
        // There are no providers, so predicates see only the custom dimensions passed to
        // resolveBranches.
        val resolver = LocalRulesBranchResolver(LocalRulesEvaluator(emptyList(), { "user-1" }, DefaultDateProvider()))
        val step = WorkflowStep(
            mapOf(
                "upgrade" to WorkflowTriggerAction.Branch(
                    listOf(
                        Condition("custom.plan == \"free\"", "free-offer"),
                        Condition("entry_checkpoint == \"onboarding\" && custom.plan == \"pro\"", "pro-offer"),
                        Condition("true", "fallback"),
                    ),
                ),
                "skip" to WorkflowTriggerAction.Branch(listOf(Condition("custom.plan == \"free\"", "free-offer"))),
                "close" to WorkflowTriggerAction.Navigate("end"),
            ),
        )
        val resolved = runBlocking {
            resolver.resolveBranches(step, mapOf("plan" to RulesDimensionValue.StringValue("pro")), "onboarding")
        }

        // "skip" has no match but still appears with null, while "close" is absent because it is a
        // Navigate.
        assertEquals(mapOf("upgrade" to "pro-offer", "skip" to null), resolved)
    }
}
