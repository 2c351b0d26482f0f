/*
 * Holds a parsed offerings JSON object together with a flag that records whether paywall component
 * contents were dropped, and turns the object back into text by writing it through a lenient
 * JsonWriter into a string buffer.
 */
package com.revenuecat.purchases.common.offerings

import android.util.JsonWriter
import java.io.StringWriter
import org.json.JSONObject

/**
 * The parsed offerings response body, plus whether nested `paywall_components` contents were omitted while reading.
 */
internal class OfferingsResponse(
    val json: JSONObject,
    val omittedPaywallComponents: Boolean,
) {
    /**
     * Serializes the parsed response back to JSON.
     */
    fun serialize(): String {
        val buffer = StringWriter()
        JsonWriter(buffer).use { writer ->
            writer.setLenient(true)
            writer.writeJson(json)
        }
        // The buffer is read only after use has closed the writer, so all written output has been
        // flushed into it.
        return buffer.toString()
    }
}
