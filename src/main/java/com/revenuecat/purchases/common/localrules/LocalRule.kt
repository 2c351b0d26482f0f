/*
 * Declares a rule that local rules evaluation can match, and the failures that evaluation reports.
 */
package com.revenuecat.purchases.common.localrules

/**
 * A rule with a predicate for the rules engine.
 */
internal interface LocalRule {
    /** The rule's predicate, or why it has none. */
    fun matchPredicate(): Result<String>
}

/**
 * Why [LocalRulesEvaluator.match] failed.
 */
internal sealed class LocalRulesEvaluationException(
    message: String,
    cause: Throwable,
) : Exception(message, cause) {
    /** The dimensions could not be resolved. */
    class DimensionResolution(cause: Throwable) :
        LocalRulesEvaluationException("Could not resolve dimensions: ${cause.message}", cause)

    /** The rule at [index] could not be evaluated. */
    class PredicateEvaluation(val index: Int, cause: Throwable) :
        LocalRulesEvaluationException("Rule at index $index could not be evaluated: ${cause.message}", cause)
}
