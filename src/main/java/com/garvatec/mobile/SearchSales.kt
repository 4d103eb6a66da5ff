/*
 * Replaces results with the matches that api.salesSearch returns for the current query text.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

internal suspend fun searchSales(
    api: ApiClient,
    q: MutableState<String>,
    results: MutableState<List<SaleMatch>>,
) {
    results.value = api.salesSearch(q.value)
}
