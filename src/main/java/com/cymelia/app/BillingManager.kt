/*
 * Wraps RevenueCat purchasing for a caller that exchanges JSON messages. Every public method
 * answers through its emit callback with one JSON object tagged by type (PRODUCTS, PURCHASE_RESULT
 * or RESTORE_RESULT) that echoes the caller's requestId. Product loading tries the current
 * offering first and falls back to a direct in-app product query, storing what it finds in two
 * shared caches. purchase reads those caches, so calling fetchProducts first lets it skip a store
 * lookup. Store results arrive in asynchronous callbacks, so emit may run after the calling method
 * has returned.
 */
package com.cymelia.app

import android.app.Activity
import android.content.Context
import android.util.Log
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.getProductsWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.syncPurchasesWith
import com.revenuecat.purchases.models.StoreProduct
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * RevenueCat 封装（Android 商店为 Google Play）。
 * apiKey 为空时不启用计费：对外暴露相同 API，方法直接回传未配置结果。
 */
class BillingManager(
  appContext: Context,
  private val deviceId: String,
  apiKey: String
) {
  /**
   * Set once in init from whether the trimmed key is non-empty; every public method checks it
   * before touching Purchases.sharedInstance, which init only sets up when this is true.
   */
  private val configured: Boolean
  /**
   * Filled only from packages in the current offering and consulted by purchase before
   * cachedProducts; concurrent maps let store callbacks write while purchase reads.
   */
  private val cachedPackages = ConcurrentHashMap<String, Package>()
  private val cachedProducts = ConcurrentHashMap<String, StoreProduct>()

  init {
    val trimmed = apiKey.trim()
    configured = trimmed.isNotEmpty()
    if (configured) {
      if (BuildConfig.DEBUG) {
        Purchases.logLevel = LogLevel.DEBUG
      }
      // Purchases configuration is process-wide, so when it already exists configure is skipped
      // and the shared instance logs in as deviceId instead, keeping purchases tied to this device
      // id.
      if (!Purchases.isConfigured) {
        Purchases.configure(
          PurchasesConfiguration.Builder(appContext, trimmed)
            .appUserID(deviceId)
            .build()
        )
      } else {
        Purchases.sharedInstance.logIn(deviceId)
      }
    } else {
      Log.i(TAG, "RC_ANDROID_KEY is empty; RevenueCat billing is disabled in this build.")
    }
  }

  fun fetchProducts(requestId: String, productIds: List<String>, emit: (JSONObject) -> Unit) {
    if (!configured) {
      emit(
        JSONObject().apply {
          put("type", "PRODUCTS")
          put("requestId", requestId)
          put("ready", false)
          put("store", "unconfigured")
          put("products", JSONArray())
          put("error", "当前安装包尚未配置 Google Play 支付密钥，待正式上架 Google Play 后即可购买。")
        }
      )
      return
    }

    // Blank ids are dropped and duplicates removed, keeping first-seen order; for example ["a",
    // "", "b", "a"] becomes ["a", "b"].
    val wanted = productIds.filter { it.isNotBlank() }.distinct()
    if (wanted.isEmpty()) {
      emit(
        JSONObject().apply {
          put("type", "PRODUCTS")
          put("requestId", requestId)
          put("ready", true)
          put("store", "play_store")
          put("products", JSONArray())
        }
      )
      return
    }

    // An offerings failure is only logged, never reported; the caller gets whatever the direct
    // query yields.
    Purchases.sharedInstance.getOfferingsWith(
      onError = { err ->
        Log.w(TAG, "getOfferings failed (${err.code}): ${err.message}; falling back to getProducts")
        fetchDirectProducts(requestId, wanted, emit)
      },
      onSuccess = { offerings ->
        val packages = offerings.current?.availablePackages.orEmpty()
        val fromOfferings = mutableMapOf<String, StoreProduct>()
        packages.forEach { pkg ->
          val id = pkg.product.id
          // Offering packages whose product was not requested are ignored and not cached.
          if (id in wanted) {
            cachedPackages[id] = pkg
            cachedProducts[id] = pkg.product
            fromOfferings[id] = pkg.product
          }
        }
        val missing = wanted.filter { it !in fromOfferings }
        if (missing.isEmpty()) {
          // Output follows the requested order, not the order of packages in the offering.
          val ordered = wanted.mapNotNull { fromOfferings[it] }
          emitProductsSuccess(requestId, ordered, emit)
        } else {
          // The direct query re-asks for every wanted id, not just the missing ones. For example,
          // with wanted [a, b, c] and an offering holding a and c, all three are queried and the
          // results are merged over a and c.
          fetchDirectProducts(requestId, wanted, emit, fromOfferings)
        }
      }
    )
  }

  private fun fetchDirectProducts(
    requestId: String,
    wanted: List<String>,
    emit: (JSONObject) -> Unit,
    existing: Map<String, StoreProduct> = emptyMap()
  ) {
    // Only in-app products are requested, so ids of any other product type come back absent.
    Purchases.sharedInstance.getProductsWith(
      productIds = wanted,
      productType = ProductType.INAPP,
      onError = { err ->
        if (existing.isNotEmpty()) {
          // existing holds only wanted ids, so this list is never empty here. The caller gets
          // ready true with the offering's products, and the missing ids are silently left out.
          val ordered = wanted.mapNotNull { existing[it] }
          emitProductsSuccess(requestId, ordered, emit)
        } else {
          emit(
            JSONObject().apply {
              put("type", "PRODUCTS")
              put("requestId", requestId)
              put("ready", false)
              put("store", "play_store")
              put("products", JSONArray())
              put("error", "暂时无法连接 Google Play 获取价格：${err.message}")
            }
          )
        }
      },
      onSuccess = { products ->
        val merged = existing.toMutableMap()
        products.forEach { product ->
          cachedProducts[product.id] = product
          // A directly fetched product replaces the offering's entry for the same id.
          // cachedPackages still keeps the package, so purchase goes on using it.
          merged[product.id] = product
        }
        val ordered = wanted.mapNotNull { merged[it] }
        emitProductsSuccess(requestId, ordered, emit)
      }
    )
  }

  private fun emitProductsSuccess(
    requestId: String,
    products: List<StoreProduct>,
    emit: (JSONObject) -> Unit
  ) {
    val arr = JSONArray()
    products.forEach { product ->
      arr.put(
        JSONObject().apply {
          put("productId", product.id)
          put("title", product.title)
          put("description", product.description)
          put("priceString", product.price.formatted)
          put("currencyCode", product.price.currencyCode)
        }
      )
    }
    emit(
      JSONObject().apply {
        put("type", "PRODUCTS")
        put("requestId", requestId)
        // ready is false exactly when the list is empty, so a successful query that matched
        // nothing still carries the error text.
        put("ready", products.isNotEmpty())
        put("store", "play_store")
        put("products", arr)
        if (products.isEmpty()) {
          put("error", "Google Play 尚未返回可售商品，请确认商品已在 Play Console 与 RevenueCat 激活。")
        }
      }
    )
  }

  fun purchase(activity: Activity, requestId: String, productId: String, emit: (JSONObject) -> Unit) {
    if (!configured) {
      emitPurchaseResult(requestId, "error", productId, null, "当前安装包未配置 Google Play 支付密钥", emit)
      return
    }

    // Lookup order is package, then product, then a live store query. A product found live is
    // cached, so a retry skips the query.
    val cachedPkg = cachedPackages[productId]
    if (cachedPkg != null) {
      val params = PurchaseParams.Builder(activity, cachedPkg).build()
      launchPurchase(params, requestId, productId, emit)
      return
    }

    val cachedProd = cachedProducts[productId]
    if (cachedProd != null) {
      val params = PurchaseParams.Builder(activity, cachedProd).build()
      launchPurchase(params, requestId, productId, emit)
      return
    }

    Purchases.sharedInstance.getProductsWith(
      productIds = listOf(productId),
      productType = ProductType.INAPP,
      onError = { err ->
        emitPurchaseResult(requestId, "error", productId, null, "无法获取商品信息：${err.message}", emit)
      },
      onSuccess = { products ->
        val product = products.firstOrNull { it.id == productId }
        if (product == null) {
          // The query result is matched by id, so a response holding only other products is
          // treated as not found.
          emitPurchaseResult(requestId, "error", productId, null, "未在 Google Play 找到该商品（$productId）", emit)
        } else {
          cachedProducts[productId] = product
          val params = PurchaseParams.Builder(activity, product).build()
          launchPurchase(params, requestId, productId, emit)
        }
      }
    )
  }

  private fun launchPurchase(
    params: PurchaseParams,
    requestId: String,
    productId: String,
    emit: (JSONObject) -> Unit
  ) {
    // A successful purchase whose transaction is null gives a null order id, which
    // emitPurchaseResult then omits.
    Purchases.sharedInstance.purchaseWith(
      params = params,
      onError = { error, userCancelled ->
        val status = when {
          // Cancellation is checked before the error code, so a cancelled flow always reports
          // "cancelled". A pending payment gets its own status so the caller can tell it apart
          // from a failure.
          userCancelled -> "cancelled"
          error.code == PurchasesErrorCode.PaymentPendingError -> "pending"
          else -> "error"
        }
        emitPurchaseResult(requestId, status, productId, null, error.message, emit)
      },
      onSuccess = { storeTransaction, _ ->
        emitPurchaseResult(
          requestId,
          "success",
          productId,
          storeTransaction?.orderId,
          null,
          emit
        )
      }
    )
  }

  /**
   * When unconfigured, restore reports success rather than error, with a message saying only the
   * server-side balance will be checked. Otherwise it syncs the store's purchase records with
   * RevenueCat.
   */
  fun restore(requestId: String, emit: (JSONObject) -> Unit) {
    if (!configured) {
      emit(
        JSONObject().apply {
          put("type", "RESTORE_RESULT")
          put("requestId", requestId)
          put("status", "success")
          put("message", "未配置商店密钥，将仅核对服务端余额")
        }
      )
      return
    }

    Purchases.sharedInstance.syncPurchasesWith(
      onError = { err ->
        emit(
          JSONObject().apply {
            put("type", "RESTORE_RESULT")
            put("requestId", requestId)
            put("status", "error")
            put("message", err.message)
          }
        )
      },
      onSuccess = {
        emit(
          JSONObject().apply {
            put("type", "RESTORE_RESULT")
            put("requestId", requestId)
            put("status", "success")
          }
        )
      }
    )
  }

  private fun emitPurchaseResult(
    requestId: String,
    status: String,
    productId: String,
    transactionId: String?,
    message: String?,
    emit: (JSONObject) -> Unit
  ) {
    emit(
      JSONObject().apply {
        put("type", "PURCHASE_RESULT")
        put("requestId", requestId)
        put("status", status)
        put("productId", productId)
        // Null or blank values are left out instead of being sent as empty strings; a success with
        // a null order id has no transactionId key at all.
        if (!transactionId.isNullOrBlank()) {
          put("transactionId", transactionId)
        }
        if (!message.isNullOrBlank()) {
          put("message", message)
        }
      }
    )
  }

  companion object {
    /**
     * Used for both the disabled-billing notice in init and the offerings fallback warning.
     */
    private const val TAG = "AnimaFoilBilling"
  }
}
