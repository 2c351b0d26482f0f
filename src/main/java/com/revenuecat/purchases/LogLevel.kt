/*
 * Lists the SDK's log levels from most to least verbose, so that comparing a message's level with
 * Config.logLevel tells whether the message shows.
 */
package com.revenuecat.purchases

/**
 * Log levels in rising order: a message shows when `Config.logLevel <= its level`.
 */
enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
