/*
 * Holds the SDK's process-wide settings: the level the log helpers check before building a message.
 */
package com.revenuecat.purchases.common

import com.revenuecat.purchases.LogLevel

/**
 * Process-wide SDK settings.
 */
internal object Config {
    /** Messages below this level are not logged. */
    @Volatile
    var logLevel: LogLevel = LogLevel.INFO
}
