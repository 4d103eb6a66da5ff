package com.garvatec.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

private fun getHomeProducts(state: MutableState<List<Product>>) = state.value

private fun getHomeFlag(state: MutableState<Boolean>) = state.value

private fun setHomeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHomeCount(state: MutableState<Int>) = state.value

private fun setHomeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

@Composable
private fun ReceiveScreen(outbox: Outbox, onBack: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val done = remember { mutableStateOf<String?>(null) }
    val op = rememberOp()
    Page("Receive stock", onBack) {
        Hint("Scan the tag on an item that was dispatched to your store. It then shows as in your store.")
        Sheet {
            // After a batch save, clear the code so the next scan starts empty.
            val afterBatch: () -> Unit = {
                done.value = "Just checked in: Remaining stock. Add the next item."
                code.value = ""
            }
            ScanBox("GS1 Code *", code) { raw ->
                val text = raw.trim()
                // A scan that is blank after trimming is ignored, so nothing is saved.
                if (text.isEmpty()) return@ScanBox
                code.value = text
                // Each scan saves at once. The message below is cleared so that an earlier batch
                // message does not sit next to this result.
                op.run("Save_receipt", "code" to text, autoCommit = true)
                done.value = null
            }
            if (op.loading) Busy()
            op.ok?.let { Saved(it.title, it.caption) }
            if (op.err != null) {
                Err(op.err.orEmpty())
            }
            if (getReceiveDone(done) != null) {
                Saved(getReceiveDone(done).orEmpty())
            }
            Secondary("Add remaining stock", op.loading) {
                // The batch save sends whatever code is in the box now, trimmed, and shows the
                // batch message only when the save succeeds.
                op.run(
                    "Save_receipt",
                    "kind" to "batch",
                    "code" to getReceiveCode(code).trim(),
                    autoCommit = true,
                    onOk = afterBatch,
                )
            }
        }
    }
}

private fun getReceiveCode(state: MutableState<String>) = state.value

private fun getReceiveDone(state: MutableState<String?>) = state.value

@Composable
private fun SellScreen(outbox: Outbox, onBack: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val buyer = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val showFull = remember { mutableStateOf(false) }
    val sale = remember { mutableStateOf<Sale?>(null) }
    val saleQueued = remember { mutableStateOf(false) }
    val op = rememberOp()

    val registered = getSale(sale)
    // Once a sale exists, this screen takes the place of the form; the return below stops the form
    // from being drawn under it.
    if (registered != null) {
        Page("Sale registered", onBack) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Seal()
                Text(
                    "Sale registered",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Brand.ok,
                )
                // A queued sale has no confirmed product name yet, so its wording avoids naming
                // the product and the buyer.
                if (isSaleQueued(saleQueued)) {
                    Text("Saved. This sale will be sent automatically when the connection is back.")
                    Hint("Give the buyer this handover code now. It is the code that will be recorded.")
                } else {
                    Text("${registered.product.name} is now registered to ${getSaleBuyer(buyer).trim()}.")
                }
                if (!isSaleQueued(saleQueued)) {
                    Hint("Give this handover code to the buyer. They need it to prove ownership if they later pass the product on. It is shown only now.")
                }
                StitchedCode(registered.handoverCode)
            }
            // A new empty sheet for the shop to start another sale.
            val newSale = {
                setSale(sale, null)
                setSaleCode(code, "")
                setSaleBuyer(buyer, "")
                setSaleContact(contact, "")
                setSaleConsent(consent, false)
                setSaleShowFull(showFull, false)
            }
            Primary("New sale", onClick = newSale)
            Secondary("Done", onClick = onBack)
        }
        return
    }

    Page("Register a sale", onBack) {
        Sheet {
            // Without consent the sale is queued in the outbox instead of sent, so it is recorded
            // only once a connection is back; the sale screen then shows a placeholder product and
            // a blank handover code.
            val ship = {
                if (!consent.value) {
                    op.err = null
                    outbox.queue(
                        "Save_sale", expectsCode = true,
                        "code" to getSaleCode(code).trim(), "buyer" to getSaleBuyer(buyer).trim(), "contact" to getSaleContact(contact).trim(), "consent" to "0",
                    )
                    // Set the queued flag before the sale so the confirmation screen picks the
                    // offline wording on its first draw.
                    setSaleQueued(saleQueued, true)
                    setSale(sale, Sale(Product(getSaleCode(code).trim(), "Waiting to sync", "", "", ""), ""))
                } else {
                    // With consent the sale goes to the server now, and the confirmation screen
                    // appears only when a "product_name" result arrives. A run that returns no
                    // such key leaves the form on screen.
                    op.run(
                        "Save_sale",
                        "code" to getSaleCode(code).trim(), "buyer" to getSaleBuyer(buyer).trim(), "contact" to getSaleContact(contact).trim(), "consent" to "1",
                        search = "search",
                        onResult = { key, value ->
                            if (key == "product_name") {
                                // The trimmed code fills both the first and fifth product fields,
                                // and the product name is the value the server returned.
                                setSale(sale, Sale(Product(getSaleCode(code).trim(), value, "", "", getSaleCode(code).trim()), ""))
                            }
                        },
                    )
                }
            }
            // Trim the scanned code here, because it is sent and shown as typed.
            ScanBox("GS1 Code of the item sold *", code) { code.value = it.trim() }
            BottomGap(12.dp)
            Field("Buyer full name *", getSaleBuyer(buyer)) { setSaleBuyer(buyer, it) }
            BottomGap(12.dp)
            FieldHint("Legal name as written on the buyer's ID. The ownership proof a future owner shows is matched against this name.")
            BottomGap(12.dp)
            Field("Buyer contact number", getSaleContact(contact), keyboard = KeyboardType.Phone) { setSaleContact(contact, it) }
            BottomGap(8.dp)
            FieldHint("The number the customer is most likely to answer. A Zimbabwean mobile (078 or 077) stays reachable when you change country. Type the national number, without any country code you give them.")
            SectionLabel("Buyer consent")
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .clickable { setSaleConsent(consent, !consent.value) }
                    .background(if (consent.value) Brand.accent.copy(alpha = 0.18f) else Brand.surface)
                    .padding(12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    "I have explicit consent to register and possibly share my full identity.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            BottomGap(8.dp)
            FieldHint("Giving consent lets the buyer's full identity be made available to government stolen-property enquiries, always through a logged lookup. Without it, the buyer stays pseudonymous and anchored to this business. You can still do business either way.")
            BottomGap(12.dp)
            Primary("Send", op.loading, onClick = ship)
            if (op.loading) Busy()
            op.err?.let { e ->
                val alreadyServer = op.serverReachedRegardless
                // Offer queueing only when the outbox allows it and the server has not already
                // been reached, so a sale the server may have recorded is not queued a second
                // time.
                val queueable = outbox.queueNeveredAttempt && !alreadyServer
                // A retry clears the error and calls ship again with the fields as they are now,
                // so any edits made after the failure are sent.
                SaleFailure(e, queueable) {
                    op.err = null
                    ship()
                }
            }
            // Show the offline reassurance only while nothing is loading and no error is on
            // screen, so it never competes with a failure message.
            if (!op.loading && op.err == null) {
                Hint("Don't have a signal? It's fine, the sale is saved on this device and sent automatically when you're back online.")
            }
        }
    }
}

private fun getSaleCode(state: MutableState<String>) = state.value

private fun getSaleBuyer(state: MutableState<String>) = state.value

private fun getSaleContact(state: MutableState<String>) = state.value
