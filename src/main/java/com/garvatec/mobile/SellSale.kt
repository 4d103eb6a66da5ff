/*
 * Performs a sale from the sell screen's states. It reads code, buyer, contact, consent and
 * showFull, passes them to the suspending outbox.sell, then stores the outcome's queued flag and
 * sale.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

/** Submits the sale through the outbox and records whether it was
 *  queued and the resulting [Sale]. */
internal suspend fun sellSale(
    outbox: Outbox,
    code: MutableState<String>,
    buyer: MutableState<String>,
    contact: MutableState<String>,
    consent: MutableState<Boolean>,
    showFull: MutableState<Boolean>,
    saleQueued: MutableState<Boolean>,
    sale: MutableState<Sale?>,
) {
    // All five values are read before sell can suspend, so edits made during the call do not
    // change what is sold; if sell throws, saleQueued and sale keep their old values.
    val outcome = outbox.sell(
        sellScreenCode(code),
        sellScreenBuyer(buyer),
        sellScreenContact(contact),
        sellScreenConsent(consent),
        sellScreenShowFull(showFull),
    )
    setSellScreenSaleQueued(saleQueued, outcome.queued)
    setSellScreenSale(sale, outcome.sale)
}

private fun sellScreenCode(state: MutableState<String>) = state.value

private fun sellScreenBuyer(state: MutableState<String>) = state.value

private fun sellScreenContact(state: MutableState<String>) = state.value

private fun sellScreenConsent(state: MutableState<Boolean>) = state.value

private fun sellScreenShowFull(state: MutableState<Boolean>) = state.value

private fun setSellScreenSaleQueued(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A null sale from the outcome is stored as is.
 */
private fun setSellScreenSale(state: MutableState<Sale?>, value: Sale?) {
    state.value = value
}
