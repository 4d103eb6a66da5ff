/*
 * Renders the outcome of a multi-scan run inside a column: a summary heading built from the shared
 * success count and the log size, then one block per logged line, colored by its ok flag. Both
 * inputs are Compose state, so the sheet redraws when lines are added or the count changes.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.ScanManyLogSheet(log: SnapshotStateList<ScanLine>, okCount: MutableState<Int>) {
    // okCount is used as given and is not recounted from the log.
    val ok = okCount.value
    // Failures are log size minus ok. For example, 7 lines with ok 5 gives "5 done, 2 failed",
    // while 5 lines with ok 5 gives just "5 done".
    Text("$ok done" + (if (log.size != ok) ", ${log.size - ok} failed" else ""), style = MaterialTheme.typography.titleMedium)
    // Only the first 100 log lines are shown.
    log.take(100).forEachIndexed { idx, line ->
        if (idx > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        // Each entry stacks its message above its code, which is shown in smaller monospace text.
        Column(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Lines with ok set use Brand.ok. Others use Brand.signal, which is the theme's error
            // color.
            Text(line.text, color = if (line.ok) Brand.ok else Brand.signal, fontWeight = FontWeight.Medium)
            Text(line.code, color = Brand.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
