/*
 * Resumes a continuation from a callback only while it still waits, so a late or second answer
 * after cancellation is dropped.
 */
package com.revenuecat.purchases.common

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

/**
 * Resumes with [exception] when the continuation is still active, and does nothing otherwise.
 */
internal fun <T> CancellableContinuation<T>.safeResumeWithException(exception: Throwable) {
    if (isActive) {
        resumeWithException(exception)
    }
}
