/*
 * Picks the first rule in a list whose predicate string evaluates to true and whose extra
 * condition also passes. The resolver builds a dimension snapshot from the providers, the current
 * app user id, the date provider, custom variables and an optional entry checkpoint. RulesEngine
 * evaluates each predicate against that snapshot's values. The two shorter match overloads forward
 * to the full one: they take each predicate from matchPredicate or a supplied function and use an
 * always-true extra condition. The log helpers at the bottom build their message only when
 * Config.logLevel allows it.
 */
package com.revenuecat.purchases.common.localrules

import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.common.Config
import com.revenuecat.purchases.common.DateProvider
import com.revenuecat.purchases.common.DefaultDateProvider
import com.revenuecat.purchases.common.currentLogHandler
import com.revenuecat.purchases.rules.RulesEngine

/** Evaluates local predicate rules against resolved dimensions. */
internal class LocalRulesEvaluator(
    providers: List<RulesDimensionProvider>,
    currentAppUserId: () -> String?,
    dateProvider: DateProvider = DefaultDateProvider(),
) {
    private val dimensionResolver = RulesDimensionResolver(providers, currentAppUserId, dateProvider)

    /**
     * Uses each rule's own matchPredicate, with no entry checkpoint and an empty log prefix.
     */
    suspend fun <Rule : LocalRule> match(
        rules: List<Rule>,
        customVariables: Map<String, RulesDimensionValue> = emptyMap(),
    ): Result<Rule?> = match(
        rules = rules,
        customVariables = customVariables,
        entryCheckpointIdentifier = null,
        predicateFor = LocalRule::matchPredicate,
    )

    suspend fun <Rule> match(
        rules: List<Rule>,
        customVariables: Map<String, RulesDimensionValue> = emptyMap(),
        logPrefix: String = "",
        entryCheckpointIdentifier: String?,
        predicateFor: suspend (Rule) -> Result<String>,
    ): Result<Rule?> = match(
        rules = rules,
        customVariables = customVariables,
        logPrefix = logPrefix,
        entryCheckpointIdentifier = entryCheckpointIdentifier,
        additionalCondition = { _, _ -> Result.success(true) },
        predicateFor = predicateFor,
    )

    /**
     * Returns success(rule) for the first match in list order and success(null) when no rule
     * matches. Failure is returned when dimensions cannot be resolved, a predicate cannot be
     * obtained, or an extra condition fails. It is also returned, carrying the first stored
     * evaluation error, when nothing matched.
     */
    suspend fun <Rule> match(
        rules: List<Rule>,
        customVariables: Map<String, RulesDimensionValue>,
        logPrefix: String,
        entryCheckpointIdentifier: String?,
        additionalCondition: suspend (Rule, RulesDimensionSnapshot) -> Result<Boolean>,
        predicateFor: suspend (Rule) -> Result<String>,
    ): Result<Rule?> {
        if (rules.isEmpty()) {
            verboseLog { "${logPrefix}No rules to evaluate." }
            return Result.success(null)
        }

        // Resolved once before the loop, so every rule reads the same values.
        val snapshot = dimensionResolver.snapshot(customVariables, entryCheckpointIdentifier).getOrElse { error ->
            warnLog { "${logPrefix}Failed to resolve dimensions: ${error.message}" }
            return Result.failure(
                LocalRulesEvaluationException.DimensionResolution(error),
            )
        }
        verboseLog { "${logPrefix}Evaluating ${rules.size} rules." }

        // Keeps only the first evaluation error that is not an unresolved variable, and reports it
        // only if no rule matches. Example: if rule 1 hits a parse error and rule 2 matches, rule
        // 2 is returned. If rule 2 also fails to match, the result is a failure with index 0.
        var firstFailure: LocalRulesEvaluationException.PredicateEvaluation? = null
        rules.forEachIndexed { index, rule ->
            val predicate = predicateFor(rule).getOrElse {
                // A predicate lookup failure stops the whole match and is returned without
                // wrapping.
                return Result.failure(it)
            }

            val evaluationResult = RulesEngine.evaluate(
                rule = predicate,
                variables = snapshot.values,
            )
            val matchesRule = evaluationResult.fold(
                onSuccess = { it },
                onFailure = { error ->
                    when (error) {
                        is RulesEngine.EvaluationException.UnresolvedVariable -> {
                            // A variable the snapshot lacks counts as a plain non-match and is
                            // never stored as a failure.
                            verboseLog {
                                "${logPrefix}Rule ${index + 1} did not match: " +
                                    "it reads '${error.path}', which this SDK does not supply."
                            }
                        }
                        else -> {
                            debugLog { "${logPrefix}Rule ${index + 1} could not be evaluated (${error.message})." }
                            if (firstFailure == null) {
                                firstFailure = LocalRulesEvaluationException.PredicateEvaluation(index, error)
                            }
                        }
                    }
                    false
                },
            )

            if (matchesRule) {
                val passesAdditionalCondition = additionalCondition(rule, snapshot).getOrElse {
                    // An error here ends the match at once, even if an earlier evaluation error
                    // was stored.
                    return Result.failure(LocalRulesEvaluationException.PredicateEvaluation(index, it))
                }
                if (passesAdditionalCondition) {
                    verboseLog { "${logPrefix}Rule ${index + 1} matched." }
                    return Result.success(rule)
                }
            }
            // Evaluation failures were already logged above.
            if (evaluationResult.isSuccess) {
                // Also reached when the predicate was true but the extra condition returned false.
                verboseLog { "${logPrefix}Rule ${index + 1} did not match." }
            }
        }

        firstFailure?.let { return Result.failure(it) }
        return Result.success(null)
    }
}

private inline fun verboseLog(messageBuilder: () -> String) {
    // Lower levels are more verbose, so VERBOSE messages appear only when the configured level is
    // VERBOSE or below.
    if (Config.logLevel <= LogLevel.VERBOSE) {
        currentLogHandler.v("[Purchases] - ${LogLevel.VERBOSE.name}", messageBuilder())
    }
}

private inline fun debugLog(messageBuilder: () -> String) {
    if (Config.logLevel <= LogLevel.DEBUG) {
        currentLogHandler.d("[Purchases] - ${LogLevel.DEBUG.name}", messageBuilder())
    }
}

private inline fun warnLog(messageBuilder: () -> String) {
    if (Config.logLevel <= LogLevel.WARN) {
        currentLogHandler.w("[Purchases] - ${LogLevel.WARN.name}", messageBuilder())
    }
}
