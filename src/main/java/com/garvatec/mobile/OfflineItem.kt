package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * A registration made without a network, with the code made on the phone.
 */
@Serializable
data class OfflineItem(
    val code: String,
    val sku: String,
    val name: String,
    val description: String? = null,
)
