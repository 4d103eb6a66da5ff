/*
 * Shows the controls for starting a multi-scan. In dispatch mode it first lists the stores as
 * radio buttons bound to the shared chosen state. Below that sit a start button that sets scanning
 * to true and the status of op.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.ScanManyStoreSheet(
    dispatching: Boolean,
    op: Op,
    log: SnapshotStateList<ScanLine>,
    stores: MutableState<List<StoreItem>>,
    chosen: MutableState<String?>,
    scanning: MutableState<Boolean>,
) {
    if (dispatching) {
        Text("Store", fontWeight = FontWeight.SemiBold)
        // The hint stays hidden while op reports busy.
        if (stores.value.isEmpty() && !op.busy) Hint("No stores yet. Add one in the web admin first.")
        stores.value.forEach { s ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Buttons are matched by storeId, so clicking a row stores that id in chosen.
                RadioButton(
                    selected = chosen.value == s.storeId,
                    onClick = { chosen.value = s.storeId },
                )
                Text(s.label)
            }
        }
    }

    // When dispatching, a store has to be picked before scanning can start.
    val canStart = if (dispatching) chosen.value != null else true
    // The label changes once the log has any entry. A click only sets scanning and leaves chosen
    // as it is.
    Primary(if (log.isEmpty()) "Start scanning" else "Keep scanning", canStart) { scanning.value = true }
    Status(op)
}
