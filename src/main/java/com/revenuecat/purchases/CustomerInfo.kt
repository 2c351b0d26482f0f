/*
 * Holds what the SDK knows of a customer: the app user the information belongs to.
 */
package com.revenuecat.purchases

/**
 * The customer information of the app user [appUserID].
 */
class CustomerInfo(
    val appUserID: String,
)
