package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * One line of a bulk registration: quantity copies of one model.
 */
@Serializable
data class BulkLineRequest(
    val sku: String,
    val name: String,
    val description: String? = null,
    val quantity: Int,
)
