/*
 * Declares how rule deliveries are recorded per App User ID and how an event-count source is built
 * for a reference date. It also provides two shared helpers: an IO dispatcher that runs one task
 * at a time, and a provider that reads the cached user ID.
 */
package com.revenuecat.purchases.common.checkpoints

import com.revenuecat.purchases.common.caching.DeviceCache
import com.revenuecat.purchases.identity.IdentityManager
import com.revenuecat.purchases.rules.EventCountSource
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal interface CheckpointDeliveries {
    fun close()

    fun record(appUserID: String, rule: String)

    fun sourceAt(reference: Date): EventCountSource

    companion object {
        /** IO dispatcher limited to one task at a time. */
        val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

        /** Reads the cached App User ID while holding the identity manager's lock. */
        fun currentAppUserID(
            identityManager: IdentityManager,
            cache: DeviceCache,
        ): () -> String? =
            {
                synchronized(identityManager) {
                    // The returned lambda rereads the cache on every call, so it sees identity
                    // changes made after it was created.
                    cache.getCachedAppUserID()
                }
            }
    }
}
