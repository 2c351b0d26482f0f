/*
 * Wraps caller-supplied login and logout flows so each run is bracketed by the reporter's
 * user-initiated counter and its result reaches the caller through the main-dispatch function. A
 * call goes from logIn or logOut to userInitiatedStarted, then to the flow with a finishing
 * wrapper. That wrapper decrements the counter and dispatches the caller's callback. The suspend
 * variants plug a continuation-resuming callback into the same path, so they share the bracketing
 * and the dispatch. Delegate and token reads are forwarded to the reporter and the TokenManager
 * rather than stored here.
 */
package com.revenuecat.purchases.identity

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.common.networking.TokenManager
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Coordinator for the SDK's identity and authentication state.
 *
 * Owns the [AuthenticationReporter] (delegate, advisor-suppression counter,
 * last-published dedupe) and the main-thread dispatch policy, so identity
 * mutators do not need to know about either. Also owns the
 * custom-entitlement-computation guard for `logOut`.
 *
 * The actual login/logout flow is passed in via [IdentityFlows].
 */
class Authentication(
    private val reporter: AuthenticationReporter,
    private val tokenManager: TokenManager,
    private val currentAppUserID: () -> String,
    private val flows: IdentityFlows,
    private val customEntitlementComputation: Boolean,
    private val mainDispatch: (() -> Unit) -> Unit,
) {
    /**
     * Identity-flow capabilities supplied by the owner of the login/logout flow.
     */
    interface IdentityFlows {
        fun logIn(identity: Identity, callback: ReceiveCustomerInfoCallback)
        fun logOut(callback: ReceiveCustomerInfoCallback)
    }

    /**
     * Stored only in the reporter. Assigning here also resets the reporter's dedupe marker, so the
     * new delegate receives the current token on the next publish even if it equals the last one
     * sent.
     */
    var delegate: AuthenticationDelegate?
        get() = reporter.delegate
        set(value) { reporter.delegate = value }

    /**
     * The currently-active access token for the current app user, as reported
     * by the [TokenManager], or null when there is none.
     */
    val currentAccessToken: String?
        get() = tokenManager.currentAccessToken(currentAppUserID())

    /**
     * Logs in with a known identity. Async. The bracket around the underlying
     * flow registers a user-initiated operation with the reporter so any
     * error arising from this login does not double-report via the delegate.
     */
    fun logIn(identity: Identity, callback: ReceiveCustomerInfoCallback) {
        // Incremented before the flow starts so that an advisor error raised while the flow runs
        // is already suppressed; the finishing wrapper undoes it on either outcome.
        reporter.userInitiatedStarted()
        flows.logIn(identity, finishing(callback))
    }

    /**
     * Logs out the current user. Returns
     * [PurchasesError] with [PurchasesErrorCode.UnsupportedError] when called in
     * custom entitlement computation mode.
     *
     * The bracket around the underlying flow registers a user-initiated
     * operation with the reporter so any error arising
     * from this logout does not double-report via the delegate.
     */
    fun logOut(callback: ReceiveCustomerInfoCallback? = null) {
        // This branch returns before userInitiatedStarted, so there is no counter increment to
        // balance. With a null callback the dispatched block does nothing.
        if (customEntitlementComputation) {
            val error = PurchasesError(
                PurchasesErrorCode.UnsupportedError,
                "Logging out isn't available in custom entitlement computation mode.",
            )
            mainDispatch { callback?.onError(error) }
            return
        }
        reporter.userInitiatedStarted()
        flows.logOut(finishing(callback))
    }

    /**
     * Goes through logIn, so the continuation is resumed from inside the main-dispatched callback
     * after the counter is decremented. An error surfaces as a thrown PurchasesException wrapping
     * the PurchasesError.
     */
    @Throws(PurchasesException::class)
    suspend fun awaitLogIn(identity: Identity): CustomerInfo =
        suspendCancellableCoroutine { continuation ->
            logIn(
                identity,
                resuming(continuation),
            )
        }

    /**
     * Same path as awaitLogIn. In custom entitlement computation mode it throws a
     * PurchasesException carrying UnsupportedError without running any flow.
     */
    @Throws(PurchasesException::class)
    suspend fun awaitLogOut(): CustomerInfo =
        suspendCancellableCoroutine { continuation ->
            logOut(resuming(continuation))
        }

    private fun resuming(continuation: CancellableContinuation<CustomerInfo>): ReceiveCustomerInfoCallback =
        object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                continuation.resume(customerInfo)
            }

            override fun onError(error: PurchasesError) {
                continuation.resumeWithException(PurchasesException(error))
            }
        }

    private fun finishing(callback: ReceiveCustomerInfoCallback?): ReceiveCustomerInfoCallback =
        object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // Decremented before the callback is queued, so an advisor error reported after
                // completion, even from the caller's own callback, is no longer suppressed. Each
                // flow must complete exactly once for the count to return to zero.
                reporter.userInitiatedFinished()
                mainDispatch { callback?.onReceived(customerInfo) }
            }

            override fun onError(error: PurchasesError) {
                reporter.userInitiatedFinished()
                mainDispatch { callback?.onError(error) }
            }
        }
}
