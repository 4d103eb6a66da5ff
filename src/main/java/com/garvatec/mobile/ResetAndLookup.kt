/*
 * Resets a locked product, keeps the returned handover code, then reloads the product's detail.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

suspend fun resetAndLookup(
    api: ApiClient,
    p: Product,
    newCode: MutableState<String?>,
    detail: MutableState<ProductDetail?>,
) {
    newCode.value = api.resetLocked(p.code).handoverCode
    detail.value = api.lookup(p.code)
}
