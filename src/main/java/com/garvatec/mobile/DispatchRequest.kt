/*
 * Serializable payload pairing a code with a store identifier; both strings are required.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class DispatchRequest(
    val code: String,
    val storeId: String
)
