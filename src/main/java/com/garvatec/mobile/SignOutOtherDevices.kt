package com.garvatec.mobile

import androidx.compose.runtime.MutableState

private suspend fun signOutOtherDevices(
    api: ApiClient,
    otherDone: MutableState<Boolean>,
) {
    api.signOutDevices()
    // Set only once the request succeeds.
    otherDone.value = true
}
