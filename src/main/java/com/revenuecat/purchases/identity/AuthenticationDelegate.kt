/*
 * Declares what the app hears from the SDK's authentication: the current access token and errors
 * that no user-initiated call carries.
 */
package com.revenuecat.purchases.identity

import com.revenuecat.purchases.PurchasesError

/**
 * Receives the current user's access token whenever it changes, and authentication errors.
 */
interface AuthenticationDelegate {
    fun authenticatorDidUpdateAccessToken(accessToken: String?)

    fun authenticatorDidEncounterError(error: PurchasesError)
}
