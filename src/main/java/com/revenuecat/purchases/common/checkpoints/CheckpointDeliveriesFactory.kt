/*
 * Builds the CheckpointDeliveries implementation by passing the context, the user ID provider and
 * the clock straight to CheckpointDeliveryHistory.
 */
package com.revenuecat.purchases.common.checkpoints

import android.content.Context
import com.revenuecat.purchases.common.DateProvider

internal fun createCheckpointDeliveries(
    context: Context,
    currentAppUserID: () -> String?,
    clock: DateProvider,
): CheckpointDeliveries =
    CheckpointDeliveryHistory(
        context,
        currentAppUserID,
        clock,
    )
