package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * One owner of a product; to is null for the current owner.
 */
@Serializable
data class Owner(
    val name: String,
    val contact: String? = null,
    val via: String,
    val from: String,
    val to: String? = null,
)
