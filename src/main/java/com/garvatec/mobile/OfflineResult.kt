package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * The server's answer for one offline registration: CREATED or REJECTED, with a message.
 */
@Serializable
data class OfflineResult(
    val code: String,
    val status: String,
    val message: String? = null,
)
