/*
 * Logs out through the API, then clears the session and user, unlocks and shows the welcome
 * screen; if logout throws, none of the local resets run.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

private suspend fun logoutAndLock(
    api: ApiClient,
    session: SavedSession,
    me: MutableState<Me?>,
    locked: MutableState<Boolean>,
    screen: MutableState<Screen>,
) {
    api.logout()
    session.clear()
    me.value = null
    locked.value = false
    screen.value = Screen.WELCOME
}
