package com.garvatec.mobile

import kotlinx.serialization.Serializable

/** A queued operation: request path, body and code. */
@Serializable
data class QueuedOp(val path: String, val body: String, val code: String)
