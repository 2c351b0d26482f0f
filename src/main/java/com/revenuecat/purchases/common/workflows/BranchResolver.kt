/*
 * Defines how workflow branch trigger actions are turned into destination identifiers, with a
 * default bulk method built on the single-branch resolve. resolveBranches keeps only the step's
 * branch actions, paired with their ids, then calls resolve for each in turn with the same custom
 * variables and entry checkpoint.
 */
package com.revenuecat.purchases.common.workflows

import com.revenuecat.purchases.common.localrules.RulesDimensionValue

/**
 * A null from resolve stays in the map as a null value under its action id; the entry is not
 * dropped.
 */
internal interface BranchResolver {
    /** Resolve the destination for the given [branch], or null if none can be determined. */
    suspend fun resolve(
        branch: WorkflowTriggerAction.Branch,
        customVariables: Map<String, RulesDimensionValue> = emptyMap(),
        entryCheckpointIdentifier: String?,
    ): String?

    /**
     * Resolve every [WorkflowTriggerAction.Branch] in [step.triggerActions] one after another.
     *
     * Each action's branch resolves independently (no dependence on sibling actions).
     * Actions that are not branches are left out of the result.
     */
    suspend fun resolveBranches(
        step: WorkflowStep,
        customVariables: Map<String, RulesDimensionValue> = emptyMap(),
        entryCheckpointIdentifier: String?,
    ): Map<String, String?> =
        step.triggerActions
            .mapNotNull { (id, action) -> (action as? WorkflowTriggerAction.Branch)?.let { id to it } }
            .associate { (id, branch) ->
                id to resolve(branch, customVariables, entryCheckpointIdentifier)
            }
}
