/*
 * Declares where the SDK's log messages go, and the handler in use, which by default writes to
 * android.util.Log.
 */
package com.revenuecat.purchases.common

import android.util.Log

/**
 * Receives log messages by level, each with a tag and a message.
 */
internal interface LogHandler {
    fun v(tag: String, msg: String)

    fun d(tag: String, msg: String)

    fun w(tag: String, msg: String)
}

/**
 * Writes each message to android.util.Log at the same level.
 */
internal object DefaultLogHandler : LogHandler {
    override fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    override fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    override fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}

/** The handler the log helpers call. */
@Volatile
internal var currentLogHandler: LogHandler = DefaultLogHandler
