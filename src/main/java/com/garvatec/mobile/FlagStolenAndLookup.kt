/*
 * Flags the product STOLEN, then reloads its detail so the new flag is shown.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

suspend fun flagStolenAndLookup(
    api: ApiClient,
    p: Product,
    detail: MutableState<ProductDetail?>,
) {
    api.flag(p.code, "STOLEN", null)
    detail.value = api.lookup(p.code)
}
