/*
 * Groups a product with its optional store, owners, history and image URLs.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * Only product is required; missing keys decode to null or empty lists.
 */
@Serializable
data class ProductDetail(
    val product: Product,
    val store: String? = null,
    val owners: List<Owner> = emptyList(),
    val history: List<HistoryEvent> = emptyList(),
    val imageUrls: List<String> = emptyList(),
)
