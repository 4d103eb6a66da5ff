/*
 * Defines an open, message-only exception type that other exception classes can subclass.
 */
package com.garvatec.mobile

open class ApiException(message: String) : Exception(message)
