/*
 * Holds one product record as a kotlinx-serializable data class, where description, soldAt and the
 * four flag fields default to null when omitted.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val code: String,
    val sku: String,
    val name: String,
    val description: String? = null,
    val state: String,
    val createdAt: String,
    val soldAt: String? = null,
    val flag: String? = null,
    val flagSource: String? = null,
    val flaggedAt: String? = null,
    val flagNote: String? = null
)
