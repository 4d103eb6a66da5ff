/*
 * Serializable history entry: from and store default to null, while type, to and at are required.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEvent(
    val type: String,
    val from: String? = null,
    val to: String,
    val store: String? = null,
    val at: String,
)
