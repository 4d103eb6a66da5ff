package com.garvatec.mobile

import androidx.compose.runtime.MutableState

/** Ends the session, forgets the signed-in user and returns to the first screen. */
private suspend fun logoutAndReset(
    api: ApiClient,
    session: SavedSession,
    me: MutableState<Me?>,
    screen: MutableState<Screen>,
) {
    api.logout()
    // Runs only after the server logout returns; if it throws, the saved session and the signed-in
    // user are kept.
    session.clear()
    me.value = null
    screen.value = Screen.WELCOME
}
