package com.garvatec.mobile

import androidx.compose.runtime.MutableState

/** Loads the product list and marks it as loaded, also when the network fails. */
internal suspend fun loadProducts(
    api: ApiClient,
    products: MutableState<List<Product>>,
    loaded: MutableState<Boolean>,
) {
    // A network failure leaves the previous list in place; other exceptions propagate and skip the
    // loaded flag.
    try {
        products.value = api.products()
    } catch (_: NetworkException) {
        // Offline: keep the list as it is.
    }
    // Loaded is set after an offline attempt too, so callers stop waiting.
    loaded.value = true
}
