package com.garvatec.mobile

/** A network-level failure. */
class NetworkException(message: String) : ApiException(message)
