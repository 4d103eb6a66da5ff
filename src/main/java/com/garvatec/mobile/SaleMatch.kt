package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * One previously sold item matched by a sales search.
 * `soldAt` and `flag` are optional and default to null.
 */
@Serializable
data class SaleMatch(
    val code: String,
    val name: String,
    val sku: String,
    val buyerName: String,
    val soldAt: String? = null,
    val flag: String? = null,
)
