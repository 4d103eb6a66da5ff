/*
 * Shows the current server value in muted text, followed by a Change label, within a row.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ServerLabel(server: MutableState<String>) {
    Text("Server: ${server.value}  ·  Change", color = Brand.muted)
}
