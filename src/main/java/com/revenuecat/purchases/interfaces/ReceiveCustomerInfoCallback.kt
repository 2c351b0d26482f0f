/*
 * Declares the callback through which identity and purchase calls answer with customer information
 * or an error.
 */
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError

/**
 * Receives the [CustomerInfo] a call produced, or the [PurchasesError] it failed with.
 */
interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)

    fun onError(error: PurchasesError)
}
