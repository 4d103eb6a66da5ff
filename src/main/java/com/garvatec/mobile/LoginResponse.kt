package com.garvatec.mobile

import kotlinx.serialization.Serializable

/** Login response. */
@Serializable
data class LoginResponse(val token: String)
