/*
 * Keeps each app user's current access token, set or cleared by the code that obtains tokens, and
 * declares the updates that are reported about them.
 */
package com.revenuecat.purchases.common.networking

import com.revenuecat.purchases.PurchasesError
import java.util.concurrent.ConcurrentHashMap

/**
 * Access tokens by app user id.
 */
class TokenManager {
    private val tokens = ConcurrentHashMap<String, String>()

    /** The current access token of [appUserID], or null when it has none. */
    fun currentAccessToken(appUserID: String): String? = tokens[appUserID]

    /** Sets the access token of [appUserID], or clears it when [accessToken] is null. */
    fun setAccessToken(appUserID: String, accessToken: String?) {
        if (accessToken == null) tokens.remove(appUserID) else tokens[appUserID] = accessToken
    }

    /**
     * A change to one app user's token.
     */
    sealed interface TokenUpdate {
        val appUserID: String

        /** [appUserID] has a new access token. */
        data class AccessToken(override val appUserID: String) : TokenUpdate

        /** Refreshing the token of [appUserID] failed with [error]. */
        data class RefreshFailed(
            override val appUserID: String,
            val error: PurchasesError,
        ) : TokenUpdate
    }
}
