/*
 * Resolves a workflow branch with local rules: the destination of the branch's first condition
 * whose predicate matches, with the custom variables and entry checkpoint passed through.
 */
package com.revenuecat.purchases.common.workflows

import com.revenuecat.purchases.common.localrules.LocalRulesEvaluator
import com.revenuecat.purchases.common.localrules.RulesDimensionValue

/**
 * [BranchResolver] over [evaluator]; a branch that no condition matches, or whose evaluation
 * fails, resolves to null.
 */
internal class LocalRulesBranchResolver(
    private val evaluator: LocalRulesEvaluator,
) : BranchResolver {
    override suspend fun resolve(
        branch: WorkflowTriggerAction.Branch,
        customVariables: Map<String, RulesDimensionValue>,
        entryCheckpointIdentifier: String?,
    ): String? =
        evaluator.match(
            rules = branch.conditions,
            customVariables = customVariables,
            entryCheckpointIdentifier = entryCheckpointIdentifier,
            predicateFor = { it.matchPredicate() },
        ).getOrNull()?.destinationStepId
}
