/*
 * Persists checkpoint rule deliveries and generic events in a SQLite database under the app's
 * no-backup directory, and answers count queries over them. The helper creates the schema when the
 * file is first opened. Writes go through writableDatabase with bound arguments. Counts go through
 * readableDatabase via DatabaseUtils.longForQuery, which returns the first column of the first
 * row. All SQL text comes from DeliverySql.
 */
package com.revenuecat.purchases.common.checkpoints

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * SQLite store of checkpoint rule deliveries and events.
 */
internal class CheckpointRuleDeliveryStore(
    context: Context,
    databaseName: String,
) : SQLiteOpenHelper(
    context.applicationContext,
    File(directory(context).apply { mkdirs() }, databaseName).absolutePath,
    null,
    DATABASE_VERSION,
) {
    companion object {
        /** Directory holding the delivery databases, excluded from backups. */
        fun directory(context: Context): File {
            return File(
                context.applicationContext.noBackupFilesDir,
                "RevenueCat/checkpoint-deliveries",
            )
        }

        private const val DATABASE_VERSION = 1
    }

    // This runs only when the database file is created, so the table and both indexes exist before
    // any record or count call.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DeliverySql.createTable)
        db.execSQL(DeliverySql.createIndex)
        db.execSQL(DeliverySql.createSessionIndex)
    }

    // With only version 1 defined, upgrades do nothing and the existing schema is kept.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun recordDelivery(
        ruleId: String,
        timestampMillis: Long,
        appSessionId: String,
    ) {
        writableDatabase.execSQL(DeliverySql.recordDelivery, arrayOf(ruleId, timestampMillis, appSessionId))
    }

    fun recordEvent(
        eventType: String,
        name: String,
        timestampMillis: Long,
        properties: JsonObject?,
    ) {
        // A null properties object is stored as SQL NULL; otherwise its JSON text is stored.
        writableDatabase.execSQL(
            DeliverySql.recordEvent,
            arrayOf(eventType, name, timestampMillis, properties?.toString()),
        )
    }

    fun countDeliveriesInWindow(
        ruleId: String,
        cutoffMillis: Long,
        evaluationMillis: Long,
    ): Long {
        // Query arguments must be strings, so the millisecond bounds are passed as decimal text.
        return DatabaseUtils.longForQuery(
            readableDatabase,
            DeliverySql.countInWindow,
            arrayOf(ruleId, cutoffMillis.toString(), evaluationMillis.toString()),
        )
    }

    fun countDeliveriesInSession(
        ruleId: String,
        appSessionId: String,
        evaluationMillis: Long,
    ): Long {
        return DatabaseUtils.longForQuery(
            readableDatabase,
            DeliverySql.countInSession,
            arrayOf(ruleId, appSessionId, evaluationMillis.toString()),
        )
    }

    fun countDeliveriesEver(
        ruleId: String,
        evaluationMillis: Long,
    ): Long {
        return DatabaseUtils.longForQuery(
            readableDatabase,
            DeliverySql.countEver,
            arrayOf(ruleId, evaluationMillis.toString()),
        )
    }
}
