/*
 * Holds the identity that a login switches to.
 */
package com.revenuecat.purchases.identity

/**
 * The identity to log in with: its app user id.
 */
class Identity(
    val appUserID: String,
)
