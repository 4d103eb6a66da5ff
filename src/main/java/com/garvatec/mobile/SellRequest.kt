package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * Body of a sale; a sale queued offline brings its own handover code.
 */
@Serializable
data class SellRequest(
    val code: String,
    val buyerName: String,
    val buyerContact: String? = null,
    val consent: Boolean,
    val showFullName: Boolean,
    val handoverCode: String? = null,
)
