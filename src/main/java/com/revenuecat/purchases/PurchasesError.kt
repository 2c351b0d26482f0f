/*
 * Holds the error that the SDK reports to callbacks, the codes it can carry, and the exception
 * that suspending calls throw with it.
 */
package com.revenuecat.purchases

/**
 * Why an SDK call failed.
 */
enum class PurchasesErrorCode {
    /** The store has nothing set up for the request, such as no current offering. */
    ConfigurationError,

    /** The payment was started but has not been completed. */
    PaymentPendingError,

    /** The call is not available in the SDK's current mode. */
    UnsupportedError,
}

/**
 * An error reported to a callback: its [code] and a readable [message].
 */
class PurchasesError(
    val code: PurchasesErrorCode,
    val message: String,
)

/**
 * Thrown by suspending calls; carries the [error] unchanged.
 */
class PurchasesException(
    val error: PurchasesError,
) : Exception(error.message)
