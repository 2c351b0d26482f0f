/*
 * Parses workflow step gating JSON into soft, hard or invalid variants, and holds key and
 * parameter names used for workflow steps. parseWorkflowStepGating reads the string type field and
 * hands hard objects to parseHardWorkflowStepGating. Any shape mismatch yields Invalid rather than
 * throwing.
 */
package com.revenuecat.purchases.common.workflows

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val GATING_TYPE_KEY = "type"
private const val GATING_ENTITLEMENTS_KEY = "entitlement_identifiers"

/**
 * Parses gating metadata of the shape `{"type":"soft"}` or
 * `{"type":"hard","entitlement_identifiers":[...]}`. Anything else, including a `soft`
 * object carrying `entitlement_identifiers`, parses as [WorkflowStepGating.Invalid].
 */
internal fun parseWorkflowStepGating(value: JsonElement): WorkflowStepGating {
    val obj = value as? JsonObject ?: return WorkflowStepGating.Invalid
    // A non-string type, such as the number 1 or a JSON null, leaves type null, so the when falls
    // to Invalid.
    val type = (obj[GATING_TYPE_KEY] as? JsonPrimitive)
        ?.takeIf { it.isString }
        ?.content
    return when (type) {
        "soft" -> if (obj.containsKey(GATING_ENTITLEMENTS_KEY)) {
            WorkflowStepGating.Invalid
        } else {
            WorkflowStepGating.Soft
        }
        "hard" -> parseHardWorkflowStepGating(obj)
        else -> WorkflowStepGating.Invalid
    }
}

/**
 * Hard gating needs a non-empty array of distinct, non-blank string identifiers;
 * any other element makes the whole gating invalid.
 */
private fun parseHardWorkflowStepGating(obj: JsonObject): WorkflowStepGating {
    val array = obj[GATING_ENTITLEMENTS_KEY] as? JsonArray ?: return WorkflowStepGating.Invalid
    val entries = array.mapNotNull {
        (it as? JsonPrimitive)
            ?.takeIf { primitive -> primitive.isString }
            ?.content
            ?.takeIf(String::isNotBlank)
    }
    // For ["pro","pro"], entries and array both have size 2 but distinct size is 1, so the result
    // is Invalid. For ["pro",3], entries has size 1 against an array size of 2, so it is also
    // Invalid.
    return if (entries.isEmpty() || entries.size != array.size || entries.distinct().size != entries.size) {
        WorkflowStepGating.Invalid
    } else {
        // Entries are already known to be distinct here, so the set keeps every identifier.
        WorkflowStepGating.Hard(entries.toSet())
    }
}

private const val FALLBACK_ORIGINAL_STEP_ID_KEY = "fallback_original_step_id"

private const val OFFERING_PARAM = "offering"
private const val OFFERING_IDENTIFIER_PARAM = "identifier"
private const val FLAT_OFFERING_IDENTIFIER_PARAM = "offering_identifier"
private const val EXPERIMENT_ID_PARAM = "experiment_id"
private const val EXPERIMENT_VARIANT_PARAM = "experiment_variant"
private const val GATING_PARAM = "gating"
private const val OFFERING_STEP_TYPE = "offering"
private const val AD_STEP_TYPE = "ad"
