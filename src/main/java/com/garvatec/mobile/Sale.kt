/*
 * Serializable pairing of a Product with the handover code string for that sale.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class Sale(
    val product: Product,
    val handoverCode: String
)
