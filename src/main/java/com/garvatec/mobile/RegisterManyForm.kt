/*
 * Builds a form body for registering a product and making a number of codes for it. Four text
 * fields write into state owned by the caller through private setters. A primary button runs
 * outbox.registerMany inside op and stores the outcome in madeState. The button is enabled only
 * when op is not busy and valid is true. Its label shows qty only when qty is positive, and
 * Status(op) reports progress below it.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

fun RegisterManyForm(
    qty: Int?,
    op: Op,
    valid: Boolean,
    outbox: Outbox,
    skuState: MutableState<String>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    quantityState: MutableState<String>,
    madeState: MutableState<ManyOutcome?>,
): @Composable (ColumnScope.() -> Unit) = {
            Field(skuState.value, { setRegisterManySku(skuState, it) }, "SKU")
            Field(nameState.value, { setRegisterManyName(nameState, it) }, "Product name")
            Field(descriptionState.value, { setRegisterManyDescription(descriptionState, it) }, "Description (optional)", singleLine = false)
            Field(quantityState.value, { setRegisterManyQuantity(quantityState, it.filter(Char::isDigit)) }, "How many items", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Primary(if (qty != null && qty > 0) "Make $qty codes" else "Make codes", !op.busy && valid) {
                // The field values are read when the button is pressed, so later edits count, and
                // the returned outcome replaces madeState.
                op.run { setRegisterManyMade(madeState, outbox.registerMany(skuState.value, nameState.value, descriptionState.value, qty!!)) }
            }
            Status(op)
}

private fun setRegisterManySku(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRegisterManyName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRegisterManyDescription(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The quantity field strips non-digits before calling this, so typing "1a2" stores "12".
 */
private fun setRegisterManyQuantity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRegisterManyMade(state: MutableState<ManyOutcome?>, value: ManyOutcome?) {
    state.value = value
}
