/*
 * Streams an offerings response into org.json objects with android.util.JsonReader and empties
 * every object or array held directly inside an offering's paywall_components object. Each read
 * builds one Reading, whose recursive readers walk the token stream and set
 * omittedPaywallComponents; the flag is copied into the OfferingsResponse only after the whole
 * body is read. Reader and parser failures surface as JSONException. compact relies on this to
 * fall back to the raw bytes, and it re-serializes only when something was actually dropped.
 */
package com.revenuecat.purchases.common.offerings

import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object OfferingsResponseReader {

    private const val OFFERINGS = "offerings"
    private const val PAYWALL_COMPONENTS = "paywall_components"

    /** @throws JSONException if the payload is not a well-formed JSON object. */
    fun read(payload: String): OfferingsResponse {
        return read(StringReader(payload))
    }

    /** @throws JSONException if the stream is not a well-formed JSON object. */
    fun read(reader: Reader): OfferingsResponse {
        // Both IOException and IllegalStateException are wrapped, so callers handle only
        // JSONException; use closes the JsonReader, and with it the given reader, whether parsing
        // succeeds or fails.
        return try {
            JsonReader(reader).use { jsonReader ->
                jsonReader.setLenient(true)
                val reading = Reading(jsonReader)
                OfferingsResponse(
                    json = reading.readResponse(),
                    omittedPaywallComponents = reading.omittedPaywallComponents,
                )
            }
        } catch (e: IOException) {
            throw malformedResponse(e)
        } catch (e: IllegalStateException) {
            // android.util.JsonReader signals unexpected tokens with IllegalStateException.
            throw malformedResponse(e)
        }
    }

    /**
     * The body as a string, re-serialized when reading it omitted nested `paywall_components` contents, and
     * otherwise decoded verbatim.
     */
    fun compact(body: ByteArray): String {
        // An empty body skips parsing; a body that fails to parse yields null here, so in both
        // cases the bytes are returned decoded as UTF-8 text.
        val response = if (body.isNotEmpty()) readOrNull(body) else null
        return if (response?.omittedPaywallComponents == true) {
            response.serialize()
        } else {
            String(body, Charsets.UTF_8)
        }
    }

    private fun readOrNull(body: ByteArray): OfferingsResponse? = try {
        read(InputStreamReader(ByteArrayInputStream(body), Charsets.UTF_8))
    } catch (e: JSONException) {
        null
    }

    /**
     * The message includes the cause's message, and initCause keeps the original exception
     * attached for stack traces.
     */
    private fun malformedResponse(cause: Exception): JSONException =
        JSONException("Malformed offerings response: ${cause.message}").apply { initCause(cause) }

    private class Reading(private val reader: JsonReader) {
        /**
         * Set only when a member or element is actually skipped, so an already empty nested
         * container does not count as an omission.
         */
        var omittedPaywallComponents = false
            private set

        fun readResponse(): JSONObject {
            // Only a top-level offerings value that is an array gets per-offering handling; any
            // other offerings value, and every other member, is copied in full.
            return readObject { name ->
                if (name == OFFERINGS && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    readArray { readOffering() }
                } else {
                    readValue()
                }
            }
        }

        private fun readOffering(): Any {
            // Entries of the offerings array that are not objects are copied unchanged.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) return readValue()
            return readObject { name ->
                if (name == PAYWALL_COMPONENTS && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    readObject { readValueOmittingNestedContents() }
                } else {
                    readValue()
                }
            }
        }

        /**
         * Keeps primitive values, but reads objects and arrays as empty ones, skipping their contents.
         */
        private fun readValueOmittingNestedContents(): Any = when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JSONObject().also {
                reader.beginObject()
                while (reader.hasNext()) {
                    omittedPaywallComponents = true
                    reader.nextName()
                    reader.skipValue()
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().also {
                reader.beginArray()
                while (reader.hasNext()) {
                    omittedPaywallComponents = true
                    reader.skipValue()
                }
                reader.endArray()
            }
            else -> readValue()
        }

        /** Reads the next value as a `JSONObject`, a `JSONArray`, a primitive or `JSONObject.NULL`. */
        private fun readValue(): Any = when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> readObject { readValue() }
            JsonToken.BEGIN_ARRAY -> readArray { readValue() }
            JsonToken.NUMBER -> readNumber()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            // nextNull consumes the token, and JSONObject.NULL is stored because putting a plain
            // null into a JSONObject would remove the key.
            JsonToken.NULL -> reader.nextNull().let { JSONObject.NULL }
            else -> reader.nextString()
        }

        private inline fun readObject(readMember: (String) -> Any): JSONObject {
            val result = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // JSONObject.put replaces an earlier value, so a duplicated name keeps the last
                // value read.
                result.put(name, readMember(name))
            }
            reader.endObject()
            return result
        }

        private inline fun readArray(readElement: () -> Any): JSONArray {
            val result = JSONArray()
            reader.beginArray()
            while (reader.hasNext()) {
                result.put(readElement())
            }
            reader.endArray()
            return result
        }

        private fun readNumber(): Any {
            // nextString returns the number's literal text, so the type can be chosen here instead
            // of by the reader.
            val literal = reader.nextString()
            // Literals without a decimal point that fit a Long become an Int or a Long; anything else becomes a
            // Double, or stays a string when it does not parse as a number.
            val integral = if ('.' !in literal) literal.toLongOrNull() else null
            // For example "42" becomes Int 42, "3000000000" a Long, and "1.5" or "1e3" (no decimal
            // point, but not a Long) a Double.
            return when {
                integral == null -> literal.toDoubleOrNull() ?: literal
                integral in Int.MIN_VALUE..Int.MAX_VALUE -> integral.toInt()
                else -> integral
            }
        }
    }
}
