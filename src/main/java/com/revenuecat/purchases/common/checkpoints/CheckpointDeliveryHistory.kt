/*
 * Records rule deliveries in one SQLite store per App User ID and answers delivery counts for the
 * current user at a reference date. Each instance is one app session, with its own random id.
 */
package com.revenuecat.purchases.common.checkpoints

import android.content.Context
import com.revenuecat.purchases.common.DateProvider
import com.revenuecat.purchases.rules.EventCountSource
import java.security.MessageDigest
import java.util.Date
import java.util.UUID

/**
 * [CheckpointDeliveries] kept in [CheckpointRuleDeliveryStore]s, opened as they are first needed.
 */
internal class CheckpointDeliveryHistory(
    private val context: Context,
    private val currentAppUserID: () -> String?,
    private val clock: DateProvider,
) : CheckpointDeliveries {
    private val appSessionId = UUID.randomUUID().toString()
    private val stores = mutableMapOf<String, CheckpointRuleDeliveryStore>()

    override fun record(appUserID: String, rule: String) {
        store(appUserID).recordDelivery(rule, clock.now.time, appSessionId)
    }

    /** Counts nothing while there is no current App User ID. */
    override fun sourceAt(reference: Date): EventCountSource {
        val store = currentAppUserID()?.let(::store)
        val evaluationMillis = reference.time
        return object : EventCountSource {
            override fun deliveriesInWindow(ruleId: String, windowMillis: Long): Long =
                store?.countDeliveriesInWindow(ruleId, evaluationMillis - windowMillis, evaluationMillis) ?: 0

            override fun deliveriesInSession(ruleId: String): Long =
                store?.countDeliveriesInSession(ruleId, appSessionId, evaluationMillis) ?: 0

            override fun deliveriesEver(ruleId: String): Long =
                store?.countDeliveriesEver(ruleId, evaluationMillis) ?: 0
        }
    }

    override fun close() {
        synchronized(stores) {
            stores.values.forEach { it.close() }
            stores.clear()
        }
    }

    /** The store of [appUserID], in a file named by the id's SHA-256, so any id is a safe name. */
    private fun store(appUserID: String): CheckpointRuleDeliveryStore = synchronized(stores) {
        stores.getOrPut(appUserID) {
            val digest = MessageDigest.getInstance("SHA-256").digest(appUserID.toByteArray())
            val name = digest.joinToString("") { "%02x".format(it) }
            CheckpointRuleDeliveryStore(context, "$name.db")
        }
    }
}
