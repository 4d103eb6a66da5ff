/*
 * Looks up a scanned code through the API and stores the result in detail.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

internal suspend fun lookupProductDetail(api: ApiClient, scanned: String, detail: MutableState<ProductDetail?>) {
    detail.value = api.lookup(scanned)
}
