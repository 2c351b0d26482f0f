/*
 * Adapts a coroutine continuation into an error callback, so a suspended caller awaiting an alias
 * operation resumes by throwing a PurchasesException.
 */
package com.revenuecat.purchases.identity

import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.common.safeResumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Error callback for aliasing the current app user id: resumes the waiting
 * continuation with a [PurchasesException] wrapping the error.
 */
internal class AliasErrorHandler(
    private val continuation: CancellableContinuation<Unit>,
) : ((PurchasesError) -> Unit) {
    /**
     * The exception carries the original PurchasesError unchanged.
     */
    override fun invoke(error: PurchasesError) {
        continuation.safeResumeWithException(PurchasesException(error))
    }
}
