/*
 * Tests Authentication and AuthenticationReporter over a real DeviceCache, IdentityManager and
 * TokenManager. Results go through a dispatch function that queues callbacks until drain runs
 * them, so each test can check what happened before and after dispatch. The tests cover error
 * suppression during logIn, refusal of logOut in custom entitlement computation mode, suspend
 * login and logout, token publishing for the current user only, AliasErrorHandler, and a user id
 * read that follows later logins.
 */
package com.revenuecat.purchases.identity

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.common.caching.DeviceCache
import com.revenuecat.purchases.common.checkpoints.CheckpointDeliveries
import com.revenuecat.purchases.common.networking.TokenManager
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {
    /**
     * Callbacks handed to the main dispatch wait here until drain, so nothing reaches callbacks or
     * delegates until a test drains.
     */
    private val queued = mutableListOf<() -> Unit>()
    private val mainDispatch: (() -> Unit) -> Unit = { queued += it }
    private val deviceCache = DeviceCache(RuntimeEnvironment.getApplication())
    private val identityManager = IdentityManager(deviceCache)
    private val tokenManager = TokenManager()
    /**
     * This reads the cache on each call, so it always reflects the latest login or logout.
     */
    private val currentAppUserID = { deviceCache.getCachedAppUserID().orEmpty() }
    /**
     * The reporter shares the queued dispatch with Authentication and learns the current user and
     * token through these functions.
     */
    private val reporter = AuthenticationReporter(mainDispatch, currentAppUserID, tokenManager::currentAccessToken)
    private val delegate = RecordingDelegate()
    private val advisorError = PurchasesError(PurchasesErrorCode.UnsupportedError, "advisor")

    private class RecordingDelegate : AuthenticationDelegate {
        val tokens = mutableListOf<String?>()
        val errors = mutableListOf<PurchasesError>()

        override fun authenticatorDidUpdateAccessToken(accessToken: String?) {
            tokens += accessToken
        }

        override fun authenticatorDidEncounterError(error: PurchasesError) {
            errors += error
        }
    }

    private class RecordingCallback : ReceiveCustomerInfoCallback {
        var customerInfo: CustomerInfo? = null
        var error: PurchasesError? = null

        override fun onReceived(customerInfo: CustomerInfo) {
            this.customerInfo = customerInfo
        }

        override fun onError(error: PurchasesError) {
            this.error = error
        }
    }

    /**
     * These defaults give the real identity flows, normal mode and the queued dispatch. The
     * reporter and tokenManager are shared with the test.
     */
    private fun authentication(
        flows: Authentication.IdentityFlows = identityManager,
        customEntitlementComputation: Boolean = false,
        dispatch: (() -> Unit) -> Unit = mainDispatch,
    ) = Authentication(reporter, tokenManager, currentAppUserID, flows, customEntitlementComputation, dispatch)

    /**
     * Callbacks run first-in first-out, and any callback queued while draining runs in the same
     * drain.
     */
    private fun drain() {
        while (queued.isNotEmpty()) queued.removeAt(0)()
    }

    @Test
    fun logInAnswersThroughMainDispatchAndSuppressesAdvisorErrorsOnlyWhileRunning() {
        // These flows report an error in the middle of logIn, while the login is still running.
        val flows = object : Authentication.IdentityFlows by identityManager {
            override fun logIn(identity: Identity, callback: ReceiveCustomerInfoCallback) {
                reporter.reportError(advisorError)
                identityManager.logIn(identity, callback)
            }
        }
        val authentication = authentication(flows)
        authentication.delegate = delegate
        val callback = RecordingCallback()

        authentication.logIn(Identity("user-1"), callback)
        // The result is delivered only through the dispatch, so the callback is still empty before
        // drain.
        assertNull(callback.customerInfo)
        drain()

        assertEquals("user-1", callback.customerInfo?.appUserID)
        assertEquals("user-1", deviceCache.getCachedAppUserID())
        // The error reported during logIn never reaches the delegate. One reported after logIn
        // finishes does.
        assertEquals(emptyList<PurchasesError>(), delegate.errors)
        reporter.reportError(advisorError)
        drain()
        assertEquals(listOf(advisorError), delegate.errors)
    }

    @Test
    fun logOutInCustomEntitlementComputationModeIsUnsupported() {
        deviceCache.cacheAppUserID("user-1")
        val callback = RecordingCallback()
        // Custom entitlement computation mode refuses logOut with UnsupportedError and leaves the
        // cached user untouched.
        authentication(customEntitlementComputation = true).logOut(callback)
        drain()

        assertEquals(PurchasesErrorCode.UnsupportedError, callback.error?.code)
        assertEquals("user-1", deviceCache.getCachedAppUserID())
        val thrown = runBlocking {
            // A dispatch that runs at once lets the suspend call resume, since queued callbacks
            // run only in drain. The refusal arrives as a thrown PurchasesException.
            runCatching { authentication(customEntitlementComputation = true, dispatch = { it() }).awaitLogOut() }
        }.exceptionOrNull() as PurchasesException
        assertEquals(PurchasesErrorCode.UnsupportedError, thrown.error.code)
    }

    @Test
    fun awaitLogInThenAwaitLogOutSwitchUsers() {
        val authentication = authentication(dispatch = { it() })
        val loggedIn = runBlocking { authentication.awaitLogIn(Identity("user-1")) }
        val loggedOut = runBlocking { authentication.awaitLogOut() }

        assertEquals("user-1", loggedIn.appUserID)
        // Logging out moves to a new id, which is cached as the current user.
        assertNotEquals("user-1", loggedOut.appUserID)
        assertEquals(loggedOut.appUserID, deviceCache.getCachedAppUserID())
    }

    @Test
    fun reporterPublishesTheCurrentTokenOnce() {
        deviceCache.cacheAppUserID("user-1")
        tokenManager.setAccessToken("user-1", "t1")
        val authentication = authentication()
        authentication.delegate = delegate

        // Both the user change and the update for user-1 carry t1, yet the delegate receives t1
        // only once.
        reporter.currentUserChanged()
        reporter.report(TokenManager.TokenUpdate.AccessToken("user-1"))
        drain()
        tokenManager.setAccessToken("user-1", "t2")
        // Updates for a user who is not current produce neither tokens nor errors, even a refresh
        // failure.
        reporter.report(TokenManager.TokenUpdate.AccessToken("former-user"))
        reporter.report(TokenManager.TokenUpdate.RefreshFailed("former-user", advisorError))
        drain()
        assertEquals(listOf<String?>("t1"), delegate.tokens)
        assertEquals(emptyList<PurchasesError>(), delegate.errors)

        // An update for the current user now carries t2, which differs from t1 and is therefore
        // published.
        reporter.report(TokenManager.TokenUpdate.AccessToken("user-1"))
        drain()
        assertEquals(listOf<String?>("t1", "t2"), delegate.tokens)
        assertEquals("t2", authentication.currentAccessToken)

        val next = RecordingDelegate()
        authentication.delegate = next
        // A newly set delegate receives the current token, t2, on the next user change.
        reporter.currentUserChanged()
        drain()
        assertEquals(listOf<String?>("t2"), next.tokens)
    }

    @Test
    fun aliasErrorHandlerResumesWithTheErrorUnchanged() {
        val thrown = runBlocking {
            // The handler resumes the continuation with a PurchasesException that holds the same
            // error object.
            runCatching { suspendCancellableCoroutine<Unit> { AliasErrorHandler(it)(advisorError) } }
        }.exceptionOrNull() as PurchasesException

        assertSame(advisorError, thrown.error)
    }

    @Test
    fun currentAppUserIDSeesALaterLogIn() {
        // The returned function reads the id when called, not when created, so it sees a login
        // made after it.
        val read = CheckpointDeliveries.currentAppUserID(identityManager, deviceCache)
        identityManager.logIn(Identity("later"), RecordingCallback())

        assertEquals("later", read())
    }
}
