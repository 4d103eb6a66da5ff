package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * Body that sends the registrations made without a network.
 */
@Serializable
data class OfflineSyncRequest(
    val items: List<OfflineItem>,
)
