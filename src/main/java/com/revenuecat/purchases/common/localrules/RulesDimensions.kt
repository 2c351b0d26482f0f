/*
 * Declares the values local rules read and where they come from, and resolves them into one
 * snapshot: the providers' dimensions, the current app user id, the current time, the custom
 * variables and the entry checkpoint, under the names that RulesEngine variables use.
 */
package com.revenuecat.purchases.common.localrules

import com.revenuecat.purchases.common.DateProvider

/**
 * A string, number or boolean value of a dimension or a custom variable.
 */
internal sealed interface RulesDimensionValue {
    val value: Any

    data class StringValue(override val value: String) : RulesDimensionValue

    data class NumberValue(override val value: Double) : RulesDimensionValue

    data class BooleanValue(override val value: Boolean) : RulesDimensionValue
}

/**
 * Supplies named dimensions, or fails when it cannot.
 */
internal interface RulesDimensionProvider {
    suspend fun dimensions(): Result<Map<String, RulesDimensionValue>>
}

/**
 * Resolved dimensions: the variables, by name, that the rules engine reads.
 */
internal class RulesDimensionSnapshot(
    val values: Map<String, Any?>,
)

/**
 * Builds a [RulesDimensionSnapshot] from [providers], [currentAppUserId] and [dateProvider].
 */
internal class RulesDimensionResolver(
    private val providers: List<RulesDimensionProvider>,
    private val currentAppUserId: () -> String?,
    private val dateProvider: DateProvider,
) {
    /**
     * The snapshot's names: each provider's dimensions under their own names, then
     * `app_user_id` (null when there is none), `now` (epoch milliseconds), `custom.<name>` for
     * each custom variable, and `entry_checkpoint` (null when there is none). Fails with the
     * first provider's failure.
     */
    suspend fun snapshot(
        customVariables: Map<String, RulesDimensionValue>,
        entryCheckpointIdentifier: String?,
    ): Result<RulesDimensionSnapshot> {
        val values = mutableMapOf<String, Any?>()
        for (provider in providers) {
            val dimensions = provider.dimensions().getOrElse { return Result.failure(it) }
            dimensions.forEach { (name, dimension) -> values[name] = dimension.value }
        }
        values[APP_USER_ID] = currentAppUserId()
        values[NOW] = dateProvider.now.time
        customVariables.forEach { (name, variable) -> values[CUSTOM_PREFIX + name] = variable.value }
        values[ENTRY_CHECKPOINT] = entryCheckpointIdentifier
        return Result.success(RulesDimensionSnapshot(values))
    }

    private companion object {
        const val APP_USER_ID = "app_user_id"
        const val NOW = "now"
        const val CUSTOM_PREFIX = "custom."
        const val ENTRY_CHECKPOINT = "entry_checkpoint"
    }
}
