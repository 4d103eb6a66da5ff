/*
 * Serializable result that holds only a single handover code string.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class HandoverResult(
    val handoverCode: String
)
