/*
 * Two Compose screens for bulk work on tagged items. The scan screen keeps the camera open in
 * multiple mode and normalises each code. It ignores a code already handled in this pass;
 * otherwise it dispatches or receives the code through the Outbox in its own coroutine, then adds
 * a result line with a tone and haptic cue. The register screen checks SKU, name and a quantity no
 * higher than MAX_PHONE_BATCH, then calls registerMany. Once an outcome arrives it switches to a
 * result page that can share the codes as CSV. All screen state is remembered, so it survives
 * recomposition.
 */
package com.garvatec.mobile

import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Upper limit on one phone batch, used both in the register button's validity check and in the
 * hint text.
 */
private const val MAX_PHONE_BATCH = 500

// Scan tags one after another and dispatch or receive each one as it is read.
// A code read twice in the same pass is ignored.
@Composable
fun ScanManyScreen(outbox: Outbox, dispatching: Boolean, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The tone generator can fail to construct on some devices, so it is optional and every beep
    // is skipped when null. Its native audio resource is released when the screen leaves.
    val tone = remember { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull() }
    DisposableEffect(tone) { onDispose { tone?.release() } }
    var stores by remember { mutableStateOf<List<StoreItem>>(emptyList()) }
    var storeId by remember { mutableStateOf<String?>(null) }
    var scanning by remember { mutableStateOf(false) }
    // Counts only successful lines, while results also holds failures, so "3 of 5 done" means two
    // tags failed.
    val done = remember { mutableStateOf(0) }
    val results = remember { mutableStateListOf<ScanLine>() }
    // A plain set rather than Compose state, so adding to it never triggers recomposition; it
    // holds normalised stamps, so "ab12 " and "AB12" count as the same tag.
    val seen = remember { mutableSetOf<String>() }
    val refusal = remember { mutableStateOf<String?>(null) }
    val loadOp = rememberOp()

    if (dispatching) {
        // Runs once while dispatching, loading the stores and preselecting the first one; an empty
        // list leaves storeId null, which keeps the scan button disabled.
        LaunchedEffect(Unit) {
            loadOp.run {
                val list = outbox.stores()
                stores = list
                storeId = list.firstOrNull()?.storeId
            }
        }
    }

    // Falls back to an empty label when no store matches; the name is used in the "Sent to" result
    // text.
    val storeName = stores.find { it.storeId == storeId }?.label ?: ""

    Page(title = if (dispatching) "Dispatch many" else "Receive many", onBack = onBack) {
        Hint(
            if (dispatching) "Choose the store, then scan the tags one after another. Each one is dispatched as soon as it is read."
            else "Scan the tags of the items that arrived, one after another. Each one is received into your store as soon as it is read.",
        )

        Sheet {
            if (dispatching) {
                // The selected store's button is disabled, which is how the current choice is
                // shown.
                stores.forEach { store ->
                    Secondary(store.label, enabled = store.storeId != storeId) { storeId = store.storeId }
                }
            }
            Primary(
                if (results.isEmpty()) "Start scanning" else "Scan more",
                enabled = !dispatching || storeId != null,
            ) { scanning = true }
            Status(loadOp)
        }

        if (results.isNotEmpty()) {
            Sheet {
                Text("${done.value} of ${results.size} done", style = MaterialTheme.typography.titleMedium)
                results.forEach { line ->
                    Text(line.text, color = if (line.ok) Brand.ok else MaterialTheme.colorScheme.error)
                }
            }
            // Resets all four pieces of pass state together; clearing seen lets the same tags be
            // scanned again.
            Secondary("Clear list") {
                results.clear()
                seen.clear()
                done.value = 0
                refusal.value = null
            }
        }
    }

    if (scanning) {
        // New lines are inserted at index 0, so the first entry is the most recent result.
        val last = results.firstOrNull()
        // A duplicate warning replaces the progress text until the next new code is accepted.
        val progress = refusal.value
            ?: "${done.value} done" + (last?.let { "  ·  last: " + if (it.ok) "OK" else it.text } ?: "")
        CameraScanner(
            onCode = { code ->
                // A tag already handled this pass is not dispatched or received again.
                val stamp = code.trim().uppercase()
                if (!seen.add(stamp)) {
                    refusal.value = "Already scanned: $stamp"
                    tone?.startTone(ToneGenerator.TONE_PROP_PROMPT, 150)
                } else {
                    refusal.value = null
                    // Each accepted code gets its own coroutine, so requests can overlap and lines
                    // are added in completion order rather than scan order.
                    scope.launch {
                        val line = try {
                            if (dispatching) {
                                val product = outbox.dispatch(code, storeId!!)
                                // A null product is shown as saved without network but still
                                // counts as success.
                                ScanLine(code, true, if (product != null) "Sent to $storeName" else "Saved (no network)")
                            } else {
                                val product = outbox.receive(code)
                                ScanLine(code, true, if (product != null) "Received: ${product.name}" else "Saved (no network)")
                            }
                        } catch (e: Exception) {
                            // Cancellation is rethrown so that leaving the screen stops pending
                            // work instead of recording it as a failed tag.
                            if (e is kotlinx.coroutines.CancellationException) throw e
                            ScanLine(code, false, e.message ?: "Failed")
                        }
                        // A failed tag is retryable, so let it be scanned again.
                        if (line.ok) done.value = done.value + 1 else seen.remove(stamp)
                        results.add(0, line)
                        // Durations are in milliseconds: a short beep on success and a longer
                        // negative tone on failure.
                        tone?.startTone(if (line.ok) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_NACK, if (line.ok) 120 else 300)
                        haptic.performHapticFeedback(if (line.ok) HapticFeedbackType.TextHandleMove else HapticFeedbackType.LongPress)
                    }
                }
            },
            onClose = { scanning = false },
            multiple = true,
            title = "$progress\nKeep scanning, or press Close when finished",
        )
    }
}

// Register many items of one style, then get the codes back to print.
@Composable
fun RegisterManyScreen(client: ApiClient, outbox: Outbox, onBack: () -> Unit) {
    val context = LocalContext.current
    val sku = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val qtyText = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<ManyOutcome?>(null) }
    val op = rememberOp()
    // Surrounding spaces are trimmed, so "12 " parses to 12; "0", "501" or "abc" leave the form
    // invalid.
    val qty = qtyText.value.trim().toIntOrNull()
    val valid = sku.value.isNotBlank() && name.value.isNotBlank() && qty != null && qty in 1..MAX_PHONE_BATCH

    val outcome = result.value
    if (outcome != null) {
        Page(title = "Products registered", onBack = onBack) {
            // Trailing slashes are stripped so the link has exactly one slash before verify.html.
            val verifyBase = client.baseUrl.trimEnd('/') + "/verify.html?code="
            fun shareList() {
                // One header row and one row per code, using the current SKU and name fields,
                // which stay unchanged after a batch.
                val csv = "code,sku,name,verify_link\n" + outcome.codes.joinToString("\n") {
                    "$it,${sku.value.trim()},${name.value.trim()},$verifyBase$it"
                }
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "ProdID-Check codes")
                    putExtra(Intent.EXTRA_TEXT, csv)
                }
                // The chooser lets the user pick any app that accepts plain text.
                context.startActivity(Intent.createChooser(send, "Share the codes"))
            }

            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${outcome.codes.size} codes made for ${name.value}", color = Brand.ok, style = MaterialTheme.typography.headlineSmall)
                if (outcome.queued) {
                    Alert("No network. These codes were made on the phone and will be sent automatically when the connection is back. Until then the check page will not know them.")
                }
                Hint("Share the list to a computer and print the labels from there, or print from the web admin.")
                Primary("Share the list", onClick = ::shareList)
                Sheet {
                    outcome.codes.forEach { Text(it) }
                }
            }
            // Clears only the outcome and quantity, keeping SKU, name and description for another
            // batch of the same style.
            Primary("Register more") { result.value = null; qtyText.value = "" }
            Secondary("Done", onClick = onBack)
        }
        // Returning here stops the form below from being composed while results are shown.
        return
    }

    Page(title = "Register many", onBack = onBack) {
        Hint("Makes a unique ID code for each item of one style. Up to $MAX_PHONE_BATCH at a time here. For bigger batches use the web admin.")

        Sheet {
            OutlinedTextField(sku.value, { sku.value = it }, label = { Text("SKU") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(desc.value, { desc.value = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(qtyText.value, { qtyText.value = it }, label = { Text("Quantity") }, modifier = Modifier.fillMaxWidth())
            Primary("Register", enabled = valid) {
                op.run {
                    // The non-null assertion relies on the button being enabled only when valid,
                    // which requires a parsed quantity in range.
                    result.value = outbox.registerMany(sku.value.trim(), name.value.trim(), desc.value.trim(), qty!!)
                }
            }
            Status(op)
        }
    }
}
