/*
 * Builds the lookup result sheet from a Product, its ProductDetail and the signed-in Me, choosing
 * the warning and the actions shown by product.flag. Each button hands one lookup helper to op.run
 * and stays disabled while op.busy is true. The helpers receive detailState, and the reset helper
 * also receives newCode.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom sheet shown after a successful lookup: the product's details plus
 * the actions available to whoever is signed in. After a report, the sheet
 * shows what happened and the manufacturer can clear it.
 */
@Composable
fun ColumnScope.LookupResultContent(
    product: Product, op: Op, api: ApiClient,
    detail: ProductDetail, me: Me,
    newCode: MutableState<String?>, detailState: MutableState<ProductDetail?>,
) {
    Text(product.name, style = MaterialTheme.typography.titleLarge)
    Text("${product.sku}  ·  ${product.code}",
        color = Brand.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    StatusPill(product)

    // LOCKED is checked first, so it never reaches the report text below. A null flag shows no
    // warning at all.
    if (product.flag == "LOCKED") {
        Alert("Locked after 5 wrong handover codes. Nobody can move this item " +
            "until it is reset. Check the owner first. Resetting makes " +
            "a new handover code and the old one stops working.")
        // The lambda is remembered with op, api and product as keys, so it is rebuilt only when
        // one of them changes.
        Secondary("Reset and make a new code", enabled = !op.busy,
            onClick = remember(op, api, product) {
                { op.run { resetAndLookup(api, product, newCode, detailState) } }
            })
    } else product.flag?.let { flag ->
        val who = when (product.flagSource) {
            "OWNER" -> "the owner"; "STORE" -> "a store"
            "MANUFACTURER" -> "the manufacturer"; else -> "someone"
        }
        // For example, flag "STOLEN" from "OWNER" with note "left in car" reads "Reported stolen
        // by the owner. Note: left in car. This item is frozen…". An unknown source reads
        // "someone".
        Alert("Reported ${flag.lowercase()} by $who" +
            (product.flagNote?.let { ". Note: $it" }.orEmpty()) +
            ". This item is frozen until the manufacturer clears the report.")
    }
    // Shown only while newCode holds a value from the reset.
    // It stands outside the LOCKED branch: the reset's re-lookup has cleared the lock.
    newCode.value?.let { Good("New handover code: $it. Give it to the owner. It is not shown again.") }

    detail.store?.let { Text("Store: $it") }
    // Each owner entry whose to is null is labelled current. A via of "SALE" reads "bought", and
    // any other value, null included, reads "received".
    detail.owners.forEach { o ->
        val who = if (o.to == null) "Current owner: " else "Previous owner: "
        val contact = o.contact?.let { " · $it" } ?: ""
        val how = if (o.via == "SALE") "bought" else "received"
        Text("$who${o.name}$contact (${how} ${shortTime(o.from)})")
    }

    // The report buttons appear only on unflagged items. weight(1f) splits the row evenly between
    // the two.
    if (product.flag == null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Danger("Report stolen", enabled = !op.busy, modifier = Modifier.weight(1f),
                onClick = remember(op, api, product) {
                    { op.run { flagStolenAndLookup(api, product, detailState) } }
                })
            Secondary("Report lost", enabled = !op.busy, modifier = Modifier.weight(1f),
                onClick = remember(op, api, product) {
                    { op.run { flagLostAndLookup(api, product, detailState) } }
                })
        }
    } else if (me.kind == "MANUFACTURER" && product.flag != "LOCKED") {
        // Clearing is offered only to manufacturer accounts, and only for reports. A LOCKED item
        // is reset instead.
        Secondary("Clear report", enabled = !op.busy,
            onClick = remember(op, api, product) {
                { op.run { unflagAndLookup(api, product, detailState) } }
            })
    }
}
