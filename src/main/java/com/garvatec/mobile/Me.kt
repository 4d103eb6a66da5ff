package com.garvatec.mobile

import kotlinx.serialization.Serializable

/** The signed-in user. */
@Serializable
data class Me(val kind: String, val role: String, val mustChange: Boolean = false, val userId: String = "", val org: String = "")
