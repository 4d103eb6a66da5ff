/*
 * Serializable payload with a code and a flag; a missing note decodes as null.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class FlagRequest(
    val code: String,
    val flag: String,
    val note: String? = null
)
