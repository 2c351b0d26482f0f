/*
 * Holds a workflow step's gating, its trigger actions, and the actions' kinds: a branch that
 * leads to the step of its first matching condition, and a plain action that leads to one step.
 */
package com.revenuecat.purchases.common.workflows

import com.revenuecat.purchases.common.localrules.LocalRule

/**
 * Whether a step needs entitlements to go on.
 */
internal sealed interface WorkflowStepGating {
    /** The step can be left without an entitlement. */
    data object Soft : WorkflowStepGating

    /** The step needs one of [entitlementIdentifiers]. */
    data class Hard(val entitlementIdentifiers: Set<String>) : WorkflowStepGating

    /** The gating metadata has an unexpected shape. */
    data object Invalid : WorkflowStepGating
}

/**
 * A workflow step, with its [triggerActions] by action id.
 */
internal data class WorkflowStep(
    val triggerActions: Map<String, WorkflowTriggerAction>,
)

/**
 * What a trigger action leads to.
 */
internal sealed interface WorkflowTriggerAction {
    /** Leads to the step of the first of [conditions] whose predicate matches. */
    data class Branch(val conditions: List<Condition>) : WorkflowTriggerAction {
        /** A [predicate] and the step it leads to. */
        data class Condition(
            val predicate: String,
            val destinationStepId: String,
        ) : LocalRule {
            override fun matchPredicate(): Result<String> = Result.success(predicate)
        }
    }

    /** Leads to [destinationStepId]. */
    data class Navigate(val destinationStepId: String) : WorkflowTriggerAction
}
