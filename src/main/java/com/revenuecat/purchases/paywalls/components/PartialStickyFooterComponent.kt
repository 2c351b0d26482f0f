/*
 * Holds an optional footer layout. It is decoded through FooterLayoutSerializer, so unknown
 * strings become NORMAL, while an absent field leaves layout null.
 */
package com.revenuecat.purchases.paywalls.components

import kotlinx.serialization.Serializable

/**
 * [StickyFooterComponent] fields with defaults.
 */
@Serializable
internal class PartialStickyFooterComponent(
    @Serializable(with = FooterLayoutSerializer::class)
    val layout: StickyFooterComponent.Layout? = null,
) : PartialComponent {

    /**
     * Equality and the hash depend only on layout, so two instances with null layouts compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PartialStickyFooterComponent) return false
        return layout == other.layout
    }

    override fun hashCode(): Int = layout?.hashCode() ?: 0

    override fun toString(): String = "PartialStickyFooterComponent(layout=$layout)"
}
