package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The body of the sheet behind the Customers action: look the buyer up by name. */
@Composable
fun ColumnScope.CustomersSheetContent(op: Op, api: ApiClient, q: MutableState<String>, results: MutableState<List<SaleMatch>>) {
    Field(q.value, { q.value = it }, "Customer name (3 or more letters)")
    // Enabled only when idle and the trimmed name has at least 3 letters, so "  ab " stays
    // disabled; the query itself is sent untrimmed.
    Primary("Search", !op.busy && q.value.trim().length >= 3,
        onClick = { op.run { searchSales(api, q, results) } })
    Status(op)
}
