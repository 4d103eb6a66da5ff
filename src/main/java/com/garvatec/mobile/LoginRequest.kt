/*
 * Serializable holder of an email and a password, both required.
 */
package com.garvatec.mobile

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
