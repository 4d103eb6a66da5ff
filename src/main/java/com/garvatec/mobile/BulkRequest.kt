package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * Body of a bulk registration.
 */
@Serializable
data class BulkRequest(
    val lines: List<BulkLineRequest>,
)
