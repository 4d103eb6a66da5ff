package com.garvatec.mobile

/** Result of registering a product: the record + queued flag. */
class RegisterOutcome(val product: Product, val queued: Boolean)
