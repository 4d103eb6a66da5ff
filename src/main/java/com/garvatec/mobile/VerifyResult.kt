package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * The public check's verdict for a code; an unknown code has only genuine = false.
 */
@Serializable
data class VerifyResult(
    val genuine: Boolean,
    val code: String? = null,
    val name: String? = null,
    val sku: String? = null,
    val manufacturer: String? = null,
    val status: String? = null,
    val statusDetail: String? = null,
    val store: String? = null,
    val owner: String? = null,
    val flag: String? = null,
    val transferCount: Int = 0,
)
