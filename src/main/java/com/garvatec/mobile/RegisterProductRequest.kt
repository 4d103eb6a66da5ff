/*
 * Serializable payload with a product's SKU and name, plus a description that is null when
 * omitted.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class RegisterProductRequest(
    val sku: String,
    val name: String,
    val description: String? = null
)
