/*
 * Shows the lost-phone panel. The button runs signOutOtherDevices through op and passes otherDone
 * to it, and the success line below appears once that state turns true.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
// Sign out on other devices: ends every other session without touching
// the password.
internal fun ColumnScope.ChangePasswordOtherDevices(
    op: Op,
    api: ApiClient,
    otherDone: MutableState<Boolean>,
) {
    Text("Lost or stolen phone?", style = MaterialTheme.typography.titleMedium)
    Hint(
        "Signs you out on every other phone and computer straight away. " +
            "Your password stays the same.",
    )
    // The button is disabled while op.busy is set. Its click handler is remembered per op and api.
    Secondary("Sign out my other devices", enabled = !op.busy,
        onClick = remember(op, api) { { op.run { signOutOtherDevices(api, otherDone) } } })
    Status(op)
    if (otherDone.value) Good("Signed out on all your other devices.")
}
