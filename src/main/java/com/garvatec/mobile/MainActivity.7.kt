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
private fun DispatchScreen(outbox: Outbox, onBack: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var stores by remember { mutableStateOf<List<StoreItem>>(emptyList()) }
    var chosen by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    val op = rememberOp()
    // A single store is preselected so the button is enabled without a tap; with several stores,
    // or none, nothing is chosen until a chip is picked.
    LaunchedEffect(Unit) { op.run { stores = outbox.getList("/v1/transfer/stores"); chosen = stores.singleOrNull()?.branchId } }
    Page("Dispatch to a store", onBack) {
        Hint("Marks the item as on its way to the store you choose. Only that store can receive it.")
        Sheet { op.FormStatus(); Field("Product ID", code) { code = it }
            // The field shows the chosen label read-only; its change handler does nothing, and
            // selection happens through the chips below.
            if (stores.isNotEmpty()) Field("Send to store", stores.find { it.branchId == chosen }?.label ?: "pick a store") {}
            stores.forEach { s -> Chip(s.label, selected = s.branchId == chosen, onClick = { chosen = s.branchId }) }
            PrimaryButton("Dispatch to store", enabled = code.isNotBlank() && chosen != null, onClick = {
                op.run {
                    // The button is enabled only while chosen is non-null, and chosen always comes
                    // from this same list, so first finds a match unless the list was reloaded
                    // since.
                    val store = stores.first { it.branchId == chosen }
                    // Both clusterId and branchId are sent because a branch is identified only
                    // within its cluster; the same pair is compared when receiving.
                    outbox.getList<DispatchResp>("/v1/products/${code.trim()}/dispatch", mapOf("clusterId" to store.clusterId, "branchId" to store.branchId)); done = store.label; op.setStatus("Dispatched to $done", true)
                }
            })
        }
    }
}

/**
 * Unknown event types fall through to the raw type string, so new server events still show rather
 * than fail.
 */
private fun eventLabel(type: String) = when (type) {
    "REGISTERED" -> "Registered at the factory"; "DISPATCHED" -> "Dispatched to a store"
    "RECEIVED" -> "Received into the store"; "SOLD" -> "Sold"; "CODE_REISSUED" -> "Handover code reissued"
    "TRANSFERRED" -> "Ownership passed on"; "FLAGGED" -> "Reported stolen or lost"
    "UNFLAGGED" -> "Report cleared"; else -> type
}

@Composable
private fun LookupScreen(api: ApiClient, me: Me, onBack: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf<ProductDetail?>(null) }
    var newCode by remember { mutableStateOf<String?>(null) }
    val op = rememberOp()
    Page("Look up a product", onBack) {
        Sheet { op.FormStatus(); Field("Product ID", code) { code = it }
            // A fresh lookup clears any handover code shown for the previous product.
            PrimaryButton("Look up", enabled = code.isNotBlank(), onClick = { op.run { detail = api.get("/v1/products/${code.trim()}"); newCode = null; op.setStatus("", true) } })
        }
        detail?.let { d ->
            val p = d.product
            Sheet {
                Text(p.productId, fontSize = 12.sp)
                Text(p.productName, fontSize = 16.sp)
                Text("${d.status} - ${
                    if (d.isFlagged) "flagged as stolen/lost" else if (p.rightOfResale == "ROLLING") "on a rolling right of resale" else "next owner not fixed"
                }", fontSize = 12.sp)
                // The signed-in user works at the store that holds the product or is its destination
                val myStore = me.memberships.any { m ->
                    (d.status == "AT_STORE" && m.clusterId == p.storeCluster && m.branchId == p.storeBranch) ||
                    (d.status == "DISPATCHED" && m.clusterId == p.destinationCluster && m.branchId == p.destinationBranch) }
                op.FormStatus()
                // Receiving is offered only to a member of the destination store; a member of a
                // holding store sees no action here.
                if (d.status == "DISPATCHED" && myStore) {
                    PrimaryButton("Receive this product", onClick = {
                        op.run { api.post("/v1/products/${p.productId}/receive", mapOf<String, Any>()); detail = api.get("/v1/products/${p.productId}"); op.setStatus("Received into your store.", true) }
                    })
                }
                newCode?.let { Text("New handover code: $it", fontSize = 16.sp) }
            }
            Sheet { Text("History", fontSize = 16.sp)
                d.history.forEach { evt -> Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(eventLabel(evt.eventType), fontSize = 14.sp); Text(Fmt.dateTime(evt.occurredAt), fontSize = 12.sp, color = Ink.Muted)
                } }
            }
        }
    }
}
