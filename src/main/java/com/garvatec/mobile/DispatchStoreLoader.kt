package com.garvatec.mobile

import androidx.compose.runtime.MutableState

/**
 * Loads the stores this device may dispatch for and preselects the first one, or none when the
 * list is empty.
 */
suspend fun loadFirstStore(outbox: Outbox, stores: MutableState<List<StoreItem>>, chosen: MutableState<String?>) {
    stores.value = outbox.stores()
    // Reads stores.value after assignment, so chosen always matches the list just loaded; empty
    // gives null.
    chosen.value = stores.value.firstOrNull()?.storeId
}
