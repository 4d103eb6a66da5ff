/*
 * Eighteen plain constants with no fields or behaviour; their ordinal follows declaration order,
 * WELCOME first and LOOKUP last.
 */
package com.garvatec.mobile

/** The pages the app switches between. */
enum class Screen {
    WELCOME,
    CHECK,
    LOGIN,
    SIGN_IN,
    RESTORING,
    CHANGE_PASSWORD,
    FORCE_CHANGE,
    ACCOUNT,
    HOME,
    REGISTER,
    REGISTER_MANY,
    DISPATCH,
    DISPATCH_MANY,
    RECEIVE,
    RECEIVE_MANY,
    SELL,
    CUSTOMERS,
    LOOKUP,
}
