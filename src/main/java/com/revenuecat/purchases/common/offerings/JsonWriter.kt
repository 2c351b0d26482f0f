/*
 * Writes org.json values through android.util.JsonWriter: objects, arrays, strings, numbers,
 * booleans and JSONObject.NULL.
 */
package com.revenuecat.purchases.common.offerings

import android.util.JsonWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes [element] and everything in it.
 */
internal fun JsonWriter.writeJson(element: Any?) {
    when (element) {
        is JSONObject -> {
            beginObject()
            element.keys().forEach { key ->
                name(key)
                writeJson(element.get(key))
            }
            endObject()
        }
        is JSONArray -> {
            beginArray()
            for (index in 0 until element.length()) {
                writeJson(element.get(index))
            }
            endArray()
        }
        is String -> value(element)
        is Boolean -> value(element)
        is Number -> value(element)
        else -> nullValue()
    }
}
