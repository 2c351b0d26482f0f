/*
 * Decides which identity events reach the delegate. Token updates for the current user become a
 * publish of the current effective token, and refresh failures become errors gated by the
 * in-flight counter and a user check. Every delegate call runs inside mainDispatch, and the
 * user-currency checks for tokens and errors are made inside the dispatched block, when it runs.
 * The delegate, the counter and the dedupe marker are the shared state, and replacing the delegate
 * resets the marker.
 */
package com.revenuecat.purchases.identity

import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.common.networking.TokenManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the authentication delegate, the user-initiated counter used to suppress
 * advisor callbacks during in-flight user flows, and the dedupe stage that
 * decides whether a [TokenManager] update should reach the delegate.
 *
 * Threading:
 * - State mutation ([userInitiatedStarted], [userInitiatedFinished], [report],
 *   [currentUserChanged]) may be called cross-thread; publishing to the
 *   delegate happens via [mainDispatch].
 * - The counter is incremented before a user-initiated operation is dispatched
 *   and decremented in the operation's completion block.
 *
 * The dedupe rules:
 * - The reporter only cares about the effective access token, so it filters
 *   same-token updates.
 * - Advisor errors are suppressed while a user-initiated operation is in
 *   flight (the operation's own completion carries the failure) and dispatched
 *   to the delegate otherwise.
 */
class AuthenticationReporter(
    private val mainDispatch: (() -> Unit) -> Unit,
    private val currentAppUserID: () -> String,
    private val currentAccessToken: (appUserID: String) -> String?,
) {
    /**
     * Held weakly, so a delegate that nothing else references may be collected. After that, get
     * returns null and both publishing and error reporting are skipped.
     */
    @Volatile
    private var delegateReference: WeakReference<AuthenticationDelegate>? = null

    /**
     * A count rather than a flag, so overlapping flows nest. For example, two concurrent logIns
     * give 2, and errors stay suppressed until both have finished.
     */
    private val userInitiatedInFlight = AtomicInteger(0)

    @Volatile
    private var lastPublished: LastPublished = LastPublished.None

    var delegate: AuthenticationDelegate?
        get() = delegateReference?.get()
        set(value) {
            delegateReference = value?.let { WeakReference(it) }
            lastPublished = LastPublished.None
        }

    fun userInitiatedStarted() {
        userInitiatedInFlight.incrementAndGet()
    }

    fun userInitiatedFinished() {
        userInitiatedInFlight.decrementAndGet()
    }

    /**
     * Routes a [TokenManager.TokenUpdate] either to the delegate or to [reportError], per
     * the dedupe rules documented on [AuthenticationReporter].
     */
    fun report(update: TokenManager.TokenUpdate) {
        when (update) {
            is TokenManager.TokenUpdate.AccessToken -> {
                mainDispatch {
                    // Only the update's appUserID is used. The token published is re-read from
                    // currentAccessToken for the current user, so a stale update for a former user
                    // publishes nothing and leaves the marker unchanged.
                    if (isCurrent(update.appUserID)) {
                        publishCurrentToken()
                    }
                }
            }
            is TokenManager.TokenUpdate.RefreshFailed -> {
                reportError(update.error, forAppUserID = update.appUserID)
            }
        }
    }

    /**
     * Publishes the current effective access token to the delegate, skipping
     * a token identical to the last one published.
     */
    fun currentUserChanged() {
        mainDispatch { publishCurrentToken() }
    }

    /**
     * Dispatches [error] to the delegate, except when a user-initiated
     * operation is in flight (the operation's own completion carries the
     * failure). When [forAppUserID] is provided, the
     * error is suppressed if that id is no longer current.
     */
    fun reportError(error: PurchasesError, forAppUserID: String? = null) {
        // The counter is read at call time, not when the dispatched block runs. The delegate is
        // captured strongly on the next line, so the block delivers to the delegate present at the
        // call.
        if (userInitiatedInFlight.get() > 0) return
        val delegate = delegate ?: return
        mainDispatch {
            if (forAppUserID == null || isCurrent(forAppUserID)) {
                delegate.authenticatorDidEncounterError(error)
            }
        }
    }

    private fun isCurrent(appUserID: String): Boolean =
        appUserID == currentAppUserID()

    private fun publishCurrentToken() {
        val delegate = delegate ?: return
        val token = currentAccessToken(currentAppUserID())

        (lastPublished as? LastPublished.Token)?.let { published ->
            if (published.accessToken == token) return
        }

        // Example: with marker Token("a") and current token "a", the method returns early; with
        // current token "b", it records Token("b") and publishes. Marker None always publishes,
        // even a null token, after which Token(null) suppresses further nulls.
        lastPublished = LastPublished.Token(token)
        delegate.authenticatorDidUpdateAccessToken(token)
    }

    /**
     * Tracks the most recently published access token. Used to filter redundant
     * publications.
     *
     * Suppression policy:
     * - Token emission suppression: skip identical effective-token updates; the
     *   marker is cleared when the delegate is replaced.
     * - Error suppression while user-initiated: errors during an in-flight
     *   `logIn` / `logOut` surface via the operation's completion callback,
     *   not via the delegate.
     * - Cross-tenant staleness: token-bearing updates carry the user they
     *   belong to. If identity has since transitioned to a different user, the
     *   reporter drops the update and does not advance the dedupe marker.
     */
    private sealed interface LastPublished {
        /**
         * Distinct from Token(null): None means nothing has been published to the current
         * delegate, so a first null token is still sent.
         */
        data object None : LastPublished
        data class Token(val accessToken: String?) : LastPublished
    }
}
