package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * Body that clears a report; the note is optional.
 */
@Serializable
data class UnflagRequest(
    val code: String,
    val note: String? = null,
)
