/*
 * Clears the product's flag, then fetches its detail afresh into the shared state.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

suspend fun unflagAndLookup(
    api: ApiClient,
    p: Product,
    detail: MutableState<ProductDetail?>,
) {
    api.unflag(p.code, null)
    detail.value = api.lookup(p.code)
}
