/*
 * Loads the checkpoint SQL statements from classpath resources and caches each one as a string.
 * Each property reads its own file only on first access, and a missing or unreadable resource
 * surfaces as an SQLiteException.
 */
package com.revenuecat.purchases.common.checkpoints

import android.database.sqlite.SQLiteException
import java.io.IOException

/**
 * Checkpoint SQL statements, loaded lazily from `.sql` resources under `/checkpoints/sql/`,
 * one statement per file.
 */
internal object DeliverySql {

    /**
     * Reads the whole resource as UTF-8 text; use closes the stream whether or not the read
     * succeeds.
     */
    private fun load(name: String): String {
        val path = "/checkpoints/sql/$name.sql"
        val stream = javaClass.getResourceAsStream(path)
            ?: throw SQLiteException("Missing checkpoint SQL resource $path")
        return try {
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            throw SQLiteException(
                "Could not read checkpoint SQL resource $path",
                e,
            )
        }
    }

    /**
     * Because of lazy, a missing resource throws at first access rather than when the object
     * loads, and a failed load is retried on the next access.
     */
    val createTable: String by lazy { load("create_events") }

    val createIndex: String by lazy { load("create_events_index") }
    val createSessionIndex: String by lazy { load("create_events_session_index") }

    val recordDelivery: String by lazy { load("record_rule_delivery") }
    val recordEvent: String by lazy { load("record_event") }

    /** A rule's deliveries in a window. */
    val countInWindow: String by lazy { load("count_rule_deliveries") }

    /** A rule's deliveries in one session. */
    val countInSession: String by lazy { load("count_rule_deliveries_in_session") }

    /** A rule's lifetime deliveries. */
    val countEver: String by lazy { load("count_rule_deliveries_ever") }
}
