package com.garvatec.mobile

/**
 * Result of saving a sale.
 *
 * [queued] is `true` when the sale was queued instead of being written right away.
 */
class SaleOutcome(
    val sale: Sale,
    val queued: Boolean,
)
