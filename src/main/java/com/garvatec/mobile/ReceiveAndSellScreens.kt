/*
 * Two Compose screens for a shop's stock flow: one checks dispatched items into the store by their
 * tag code, and the other registers a sale of a tagged item to a named buyer. Each screen keeps
 * its form in remembered MutableState values, which it reads and writes through small private
 * getters and setters. Outbox calls are wrapped in the op from rememberOp, and its busy flag gates
 * the buttons. The sell screen shows the form while its sale state is null, and a confirmation
 * page with the handover code once that state holds a Sale.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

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
internal fun ReceiveScreen(outbox: Outbox, onBack: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val done = remember { mutableStateOf<String?>(null) }
    val received = remember { mutableStateOf<String?>(null) }
    val op = rememberOp()
    Page("Receive stock", onBack) {
        Hint("Scan the tag on an item that was dispatched to your store. It then shows as in your store.")
        Sheet {
            val afterBatch: () -> Unit = {
                done.value = "Just checked in: Remaining stock. Add the next item."
                code.value = ""
            }
            CodeField(code.value, { code.value = it }) { raw ->
                val text = raw.trim()
                if (text.isEmpty()) return@CodeField
                code.value = text
                // The value returned by receive picks the message. A product gives its name, and
                // null gives the saved-for-later wording from receivedText.
                op.run { received.value = receivedText(outbox.receive(text)) }
                // Clears any earlier batch notice so it does not linger beside the result of a new
                // scan.
                done.value = null
            }
            Status(op)
            received.value?.let { Good(it) }
            // The batch notice is shown only while done is non-null. The orEmpty call merely
            // satisfies the String type.
            if (getReceiveDone(done) != null) {
                Good(getReceiveDone(done).orEmpty())
            }
            // The button is passed !op.busy, so it is offered only while no operation is running.
            Secondary("Add remaining stock", !op.busy) {
                op.run {
                    // Sends the code that is currently in the field again, trimmed, and ignores
                    // the returned product. It then hides the single-item message and lets
                    // afterBatch show the batch notice and empty the field.
                    outbox.receive(getReceiveCode(code).trim())
                    received.value = null
                    afterBatch()
                }
            }
        }
    }
}

private fun getReceiveCode(state: MutableState<String>) = state.value

private fun getReceiveDone(state: MutableState<String?>) = state.value

/** What a receipt shows: the item received, or that it waits for a network. */
private fun receivedText(product: Product?) =
    if (product != null) "${product.name} is now in your store." else "No network. Saved, and it will be sent automatically."

@Composable
internal fun SellScreen(outbox: Outbox, onBack: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val buyer = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val showFull = remember { mutableStateOf(false) }
    val sale = remember { mutableStateOf<Sale?>(null) }
    val saleQueued = remember { mutableStateOf(false) }
    val op = rememberOp()

    // A stored Sale switches the screen to the confirmation page. The return at the end of that
    // branch keeps the form from also being composed.
    val registered = getSale(sale)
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
                // The queued flag picks the wording. A queued sale gets the saved-offline text,
                // and a sent sale names the product and the trimmed buyer name.
                if (isSaleQueued(saleQueued)) {
                    Text("Saved. This sale will be sent automatically when the connection is back.")
                    Hint("Give the buyer this handover code now. It is the code that will be recorded.")
                } else {
                    Text("${registered.product.name} is now registered to ${getSaleBuyer(buyer).trim()}.")
                }
                if (!isSaleQueued(saleQueued)) {
                    Hint("Give this handover code to the buyer. They need it to prove ownership if they later pass the product on. It is shown only now.")
                }
                // The handover code is shown in both cases, below whichever wording applies.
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
            // Clearing the sale state makes the next composition show an empty form again.
            Primary("New sale", onClick = newSale)
            Secondary("Done", onClick = onBack)
        }
        return
    }

    Page("Register a sale", onBack) {
        Sheet {
            // The sale goes through the outbox, which queues it when there is no network; the
            // confirmation page then shows the queued wording.
            val sendSale = {
                op.run { sellSale(outbox, code, buyer, contact, consent, showFull, saleQueued, sale) }
            }
            // Submitting the code field only trims it; nothing is sent until Send is pressed.
            CodeField(code.value, { code.value = it }) { code.value = it.trim() }
            BottomGap(12.dp)
            Field(getSaleBuyer(buyer), { setSaleBuyer(buyer, it) }, "Buyer full name *")
            BottomGap(12.dp)
            Hint("Legal name as written on the buyer's ID. The ownership proof a future owner shows is matched against this name.")
            BottomGap(12.dp)
            // A phone keyboard is requested, but the entered text is not checked here.
            Field(getSaleContact(contact), { setSaleContact(contact, it) }, "Buyer contact number", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            BottomGap(8.dp)
            Hint("The number the customer is most likely to answer. A Zimbabwean mobile (078 or 077) stays reachable when you change country. Type the national number, without any country code you give them.")
            SectionLabel("Buyer consent")
            // The modifiers apply in order. The clip comes before clickable and background, so the
            // ripple and the tint follow the rounded shape, and the padding comes last so the tint
            // also fills the padded area.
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
            Hint("Giving consent lets the buyer's full identity be made available to government stolen-property enquiries, always through a logged lookup. Without it, the buyer stays pseudonymous and anchored to this business. You can still do business either way.")
            BottomGap(12.dp)
            // Send is disabled while op is busy, which stops a second tap from starting another
            // sale.
            Primary("Send", !op.busy, onClick = sendSale)
            Status(op)
            // The offline reassurance appears only when the screen is idle and error-free, so it
            // never competes with what Status shows.
            if (!op.busy && op.err == null) {
                Hint("Don't have a signal? It's fine, the sale is saved on this device and sent automatically when you're back online.")
            }
        }
    }
}

private fun getSaleCode(state: MutableState<String>) = state.value

private fun getSaleBuyer(state: MutableState<String>) = state.value

private fun getSaleContact(state: MutableState<String>) = state.value

/**
 * When this returns null, SellScreen shows the form; otherwise it shows the confirmation page.
 */
private fun getSale(state: MutableState<Sale?>) = state.value

private fun setSale(state: MutableState<Sale?>, value: Sale?) {
    state.value = value
}

private fun isSaleQueued(state: MutableState<Boolean>) = state.value

private fun setSaleCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSaleBuyer(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSaleContact(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Used both by the consent toggle and by the reset in newSale.
 */
private fun setSaleConsent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called here only to reset the flag to false for a new sale; the flag is passed to sellSale with
 * the other form state.
 */
private fun setSaleShowFull(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Space below a form element. */
@Composable
private fun BottomGap(height: Dp) = Spacer(Modifier.height(height))

/** A small bold label over a part of a form. */
@Composable
private fun SectionLabel(text: String) = Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
