package com.garvatec.mobile

import kotlinx.serialization.Serializable

/**
 * Body of a password change.
 */
@Serializable
data class ChangePasswordRequest(
    val current: String,
    val newPassword: String,
)
