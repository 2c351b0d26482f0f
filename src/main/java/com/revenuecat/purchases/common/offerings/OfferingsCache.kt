/*
 * Reads an offerings payload through the supplied reader and returns its JSON object, or null when
 * that reading throws a JSONException.
 */
package com.revenuecat.purchases.common.offerings

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses a cached offerings payload without throwing, returning null when it cannot be read.
 */
private fun parseOrNull(read: () -> OfferingsResponse): JSONObject? = try {
    read().json
} catch (e: JSONException) {
    null
}
