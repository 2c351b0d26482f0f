/*
 * Stand-in for the purchases SDK's entry point and the store behind it, not the real billing
 * service. It sells what StoreCatalog holds, which is empty until its caller (a test, a run) fills
 * it; it answers every purchase as unpaid (pending), and only a test may set it to paid. The app
 * user id goes through the SDK's own Authentication and IdentityManager.
 */
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.common.Config
import com.revenuecat.purchases.common.caching.DeviceCache
import com.revenuecat.purchases.common.networking.TokenManager
import com.revenuecat.purchases.identity.Authentication
import com.revenuecat.purchases.identity.AuthenticationReporter
import com.revenuecat.purchases.identity.Identity
import com.revenuecat.purchases.identity.IdentityManager
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The process-wide SDK instance, made by [configure].
 */
class Purchases private constructor(configuration: PurchasesConfiguration) {
    private val deviceCache = DeviceCache(configuration.context)
    private val currentAppUserID: () -> String = { deviceCache.getCachedAppUserID().orEmpty() }
    private val authentication: Authentication

    init {
        configuration.appUserID?.let(deviceCache::cacheAppUserID)
        val tokenManager = TokenManager()
        val mainDispatch: (() -> Unit) -> Unit = { it() }
        authentication = Authentication(
            AuthenticationReporter(mainDispatch, currentAppUserID, tokenManager::currentAccessToken),
            tokenManager,
            currentAppUserID,
            IdentityManager(deviceCache),
            customEntitlementComputation = false,
            mainDispatch,
        )
    }

    /** The app user id purchases are tied to. */
    internal val appUserID: String
        get() = currentAppUserID()

    /** Switches to [appUserID]. */
    fun logIn(appUserID: String) {
        authentication.logIn(
            Identity(appUserID),
            object : ReceiveCustomerInfoCallback {
                override fun onReceived(customerInfo: CustomerInfo) = Unit

                override fun onError(error: PurchasesError) = Unit
            },
        )
    }

    companion object {
        @Volatile
        private var instance: Purchases? = null

        /** The SDK's log level. */
        var logLevel: LogLevel
            get() = Config.logLevel
            set(value) {
                Config.logLevel = value
            }

        val isConfigured: Boolean
            get() = instance != null

        val sharedInstance: Purchases
            get() = checkNotNull(instance) { "Purchases has not been configured." }

        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration).also { instance = it }
    }
}

/**
 * What the store sells: its products, and the ids of those in the current offering.
 */
internal object StoreCatalog {
    val products = CopyOnWriteArrayList<StoreProduct>()
    val currentOfferingProductIds = CopyOnWriteArrayList<String>()

    /** Unpaid: every purchase stays pending. Only a test sets this. */
    @Volatile
    var paid = false
}

/**
 * How [Purchases] is set up: the [apiKey] and the first [appUserID].
 */
class PurchasesConfiguration private constructor(
    val context: Context,
    val apiKey: String,
    val appUserID: String?,
) {
    class Builder(
        private val context: Context,
        private val apiKey: String,
    ) {
        private var appUserID: String? = null

        fun appUserID(appUserID: String?): Builder = apply { this.appUserID = appUserID }

        fun build(): PurchasesConfiguration = PurchasesConfiguration(context, apiKey, appUserID)
    }
}

/** A product's kind. */
enum class ProductType {
    INAPP,
    SUBS,
}

/** A product as offered in an offering. */
class Package(val product: StoreProduct)

/** A set of packages offered together. */
class Offering(val availablePackages: List<Package>)

/** The offerings; [current] is null when none is set up. */
class Offerings(val current: Offering?)

/**
 * What to buy.
 */
class PurchaseParams private constructor(val product: StoreProduct) {
    class Builder(
        @Suppress("UNUSED_PARAMETER") activity: Activity,
        private val product: StoreProduct,
    ) {
        constructor(activity: Activity, packageToPurchase: Package) : this(activity, packageToPurchase.product)

        fun build(): PurchaseParams = PurchaseParams(product)
    }
}

/**
 * The current offering, with one package for each catalog product in it, or an error when the
 * store has no current offering.
 */
fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (Offerings) -> Unit,
) {
    val offeringIds = StoreCatalog.currentOfferingProductIds
    if (offeringIds.isEmpty()) {
        onError(PurchasesError(PurchasesErrorCode.ConfigurationError, "The store has no current offering."))
        return
    }
    val packages = StoreCatalog.products.filter { it.id in offeringIds }.map(::Package)
    onSuccess(Offerings(Offering(packages)))
}

/**
 * The catalog's products of [productType] among [productIds]; the catalog never fails to answer.
 */
fun Purchases.getProductsWith(
    productIds: List<String>,
    productType: ProductType,
    @Suppress("UNUSED_PARAMETER") onError: (PurchasesError) -> Unit,
    onSuccess: (List<StoreProduct>) -> Unit,
) {
    onSuccess(StoreCatalog.products.filter { it.type == productType && it.id in productIds })
}

/**
 * Pending while unpaid; when paid, a transaction with a fresh order id.
 */
fun Purchases.purchaseWith(
    params: PurchaseParams,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit,
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit,
) {
    if (!StoreCatalog.paid) {
        onError(
            PurchasesError(PurchasesErrorCode.PaymentPendingError, "Payment for ${params.product.id} is pending."),
            false,
        )
        return
    }
    onSuccess(StoreTransaction(UUID.randomUUID().toString()), CustomerInfo(appUserID))
}

/**
 * Syncs the store's purchases: the current app user's customer information.
 */
fun Purchases.syncPurchasesWith(
    @Suppress("UNUSED_PARAMETER") onError: (PurchasesError) -> Unit,
    onSuccess: (CustomerInfo) -> Unit,
) {
    onSuccess(CustomerInfo(appUserID))
}
