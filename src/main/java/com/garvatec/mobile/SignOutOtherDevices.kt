/*
 * Signs out other devices through the API; otherDone is set only if that call returns without
 * throwing.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

internal suspend fun signOutOtherDevices(
    api: ApiClient,
    otherDone: MutableState<Boolean>,
) {
    api.signOutDevices()
    otherDone.value = true
}
