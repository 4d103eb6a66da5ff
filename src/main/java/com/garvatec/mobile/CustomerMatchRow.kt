/*
 * Shows one sale match from a customer name search: buyer, product, code and, if known, when it
 * was sold. Below that it shows either the existing report or two report buttons. Each button runs
 * through op, so both are disabled while it is busy, and then reloads the search with the current
 * query.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

/** One customer hit, with when it was sold and, unless it is already reported, the report actions. */
@Composable
fun ColumnScope.CustomerMatchRow(m: SaleMatch, op: Op, api: ApiClient, q: MutableState<String>, results: MutableState<List<SaleMatch>>) {
    Text(m.buyerName, style = MaterialTheme.typography.titleMedium)
    Text("${m.name} (${m.sku})")
    Text(m.code, fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = Brand.muted)
    m.soldAt?.let { Hint("Sold ${shortTime(it)}") }

    // Copied to a local so the null check lets flag be used as non-null.
    val flag = m.flag
    if (flag != null) {
        Alert("Reported ${flag.lowercase()}. Only the manufacturer can clear it.")
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // After flagging, results is replaced by a fresh search, so this row redraws with the
            // Reported alert instead of the buttons.
            Danger("Report stolen", enabled = !op.busy, modifier = Modifier.weight(1f),
                onClick = { op.run { api.flag(m.code, "STOLEN", "Reported by the store for the customer"); results.value = api.salesSearch(q.value) } })
            Secondary("Report lost", enabled = !op.busy, modifier = Modifier.weight(1f),
                onClick = { op.run { api.flag(m.code, "LOST", "Reported by the store for the customer"); results.value = api.salesSearch(q.value) } })
        }
    }
}
