/*
 * Declares a paywall component's fields with defaults, as an override of part of a component.
 */
package com.revenuecat.purchases.paywalls.components

/**
 * A component whose fields are all optional.
 */
internal interface PartialComponent
