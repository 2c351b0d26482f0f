/*
 * Stand-in for the store's product and transaction models, not the real store's: only what the
 * app's billing bridge reads.
 */
package com.revenuecat.purchases.models

import com.revenuecat.purchases.ProductType

/**
 * A product the store sells.
 */
data class StoreProduct(
    val id: String,
    val title: String,
    val description: String,
    val price: Price,
    val type: ProductType,
)

/**
 * A product's price, as shown and in which currency.
 */
data class Price(
    val formatted: String,
    val currencyCode: String,
)

/**
 * A completed store purchase.
 */
data class StoreTransaction(
    val orderId: String?,
)
