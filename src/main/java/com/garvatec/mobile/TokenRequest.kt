package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * Body that names one product by its code.
 */
@Serializable
data class TokenRequest(
    val code: String,
)
