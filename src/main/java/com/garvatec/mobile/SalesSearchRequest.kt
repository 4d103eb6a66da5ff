/*
 * Wraps one sales search query string so kotlinx.serialization can encode and decode it.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class SalesSearchRequest(val query: String)
