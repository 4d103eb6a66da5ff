package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * A store of the manufacturer, as the dispatch pickers list it.
 */
@Serializable
data class StoreItem(
    val storeId: String,
    val label: String,
)
