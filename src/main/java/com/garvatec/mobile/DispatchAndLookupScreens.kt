/*
 * Provides two Compose screens, one for dispatching an item to a store and one for looking up a
 * product and its event history. Each screen holds its inputs and results in remembered
 * MutableState objects and passes them, along with an op from rememberOp, into the sheet
 * composables that do the work.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DispatchScreen(outbox: Outbox, onBack: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val stores = remember { mutableStateOf<List<StoreItem>>(emptyList()) }
    val chosen = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    val op = rememberOp()
    // Keyed on Unit, so the store list loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { op.run { loadFirstStore(outbox, stores, chosen) } }
    Page("Dispatch to a store", onBack) {
        Hint("Marks the item as on its way to the store you choose. Only that store can receive it.")
        Sheet { DispatchSheetContent(op, outbox, code, done, stores, chosen) }
    }
}

/**
 * Unknown event types fall through to the raw string, so "FOO" shows as "FOO" while "FLAGGED"
 * shows as "Reported stolen or lost".
 */
private fun eventLabel(type: String) = when (type) {
    "REGISTERED" -> "Registered at the factory"; "DISPATCHED" -> "Dispatched to a store"
    "RECEIVED" -> "Received into the store"; "SOLD" -> "Sold"; "CODE_REISSUED" -> "Handover code reissued"
    "TRANSFERRED" -> "Ownership passed on"; "FLAGGED" -> "Reported stolen or lost"
    "UNFLAGGED" -> "Report cleared"; else -> type
}

@Composable
internal fun LookupScreen(api: ApiClient, me: Me, onBack: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf<ProductDetail?>(null) }
    val newCode = remember { mutableStateOf<String?>(null) }
    val op = rememberOp()
    Page("Look up a product", onBack) {
        Sheet { with(LookupSheetContent(op, api, code, detail, newCode)) { Content() } }
        // The result and history sheets appear only while detail is non-null; resetting it to null
        // hides both.
        detail.value?.let { d ->
            Sheet { LookupResultContent(d.product, op, api, d, me, newCode, detail) }
            Sheet { Text("History", fontSize = 16.sp)
                d.history.forEach { evt -> Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // Each history entry shows its label above its time, in the order the list
                    // gives them.
                    Text(eventLabel(evt.type), fontSize = 14.sp); Text(shortTime(evt.at), fontSize = 12.sp, color = Brand.muted)
                } }
            }
        }
    }
}
