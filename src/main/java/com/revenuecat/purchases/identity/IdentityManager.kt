/*
 * Owns the login and logout flow: it switches the cached app user id under its own lock and
 * answers with the customer information of the new user. There is no identity backend, so both
 * flows finish at once.
 */
package com.revenuecat.purchases.identity

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.common.caching.DeviceCache
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import java.util.UUID

/**
 * Switches the app user id kept in [deviceCache]; readers take the same lock.
 */
internal class IdentityManager(
    private val deviceCache: DeviceCache,
) : Authentication.IdentityFlows {

    override fun logIn(identity: Identity, callback: ReceiveCustomerInfoCallback) {
        switchTo(identity.appUserID, callback)
    }

    /** Switches to a new random anonymous app user id. */
    override fun logOut(callback: ReceiveCustomerInfoCallback) {
        switchTo("$ANONYMOUS_PREFIX${UUID.randomUUID()}", callback)
    }

    private fun switchTo(appUserID: String, callback: ReceiveCustomerInfoCallback) {
        synchronized(this) {
            deviceCache.cacheAppUserID(appUserID)
        }
        callback.onReceived(CustomerInfo(appUserID))
    }

    private companion object {
        const val ANONYMOUS_PREFIX = "anonymous:"
    }
}
