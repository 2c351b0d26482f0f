/*
 * Keeps the app user id the SDK works with in the app's SharedPreferences, so it outlives the
 * process.
 */
package com.revenuecat.purchases.common.caching

import android.content.Context

/**
 * The SDK's values cached on the device.
 */
internal class DeviceCache(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The cached app user id, or null before one is cached. */
    fun getCachedAppUserID(): String? = preferences.getString(APP_USER_ID_KEY, null)

    /** Caches [appUserID] as the current app user id. */
    fun cacheAppUserID(appUserID: String) {
        preferences.edit().putString(APP_USER_ID_KEY, appUserID).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "com.revenuecat.purchases.device_cache"
        const val APP_USER_ID_KEY = "app_user_id"
    }
}
