package com.garvatec.mobile

import androidx.compose.runtime.MutableState

/**
 * Fetches the caller's stores for the Scan tab's store picker and
 * defaults to the first one.
 */
suspend fun loadScanStores(
    outbox: Outbox,
    stores: MutableState<List<StoreItem>>,
    chosen: MutableState<String?>,
) {
    setScanStores(stores, outbox.stores())
    // Reads back from the state rather than the fetched list. An empty list leaves chosen as null.
    val stored = getScanStores(stores)
    setScanChosen(chosen, stored.firstOrNull()?.storeId)
}

private fun getScanStores(state: MutableState<List<StoreItem>>) = state.value

private fun setScanStores(state: MutableState<List<StoreItem>>, value: List<StoreItem>) {
    state.value = value
}

private fun setScanChosen(state: MutableState<String?>, value: String?) {
    state.value = value
}
