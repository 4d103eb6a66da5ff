/*
 * Collects a sale record and queues it. The product code, buyer name, contact, consent and display
 * choice are read from and written to MutableState holders that the caller owns. Each field and
 * checkbox writes its input straight back into its holder. The register button passes those same
 * holders, along with the outbox, to sellSale inside op.run. The button is enabled or disabled
 * from op.busy and the current input.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Staff record a sale. */
class SaleFormSheet(
    private val op: Op,
    private val outbox: Outbox,
    private val code: MutableState<String>,
    private val buyer: MutableState<String>,
    private val contact: MutableState<String>,
    private val consent: MutableState<Boolean>,
    private val showFull: MutableState<Boolean>,
    private val saleQueued: MutableState<Boolean>,
    private val sale: MutableState<Sale?>,
) {

    @Composable
    fun ColumnScope.Sheet() {
        // Edits go directly into the caller's state holders, so the caller sees every keystroke at
        // once, with no local copy.
        CodeField(code.value, { code.value = it })
        Field(value = buyer.value, onChange = { buyer.value = it }, label = "Buyer's full name")
        Field(
            value = contact.value,
            onChange = { contact.value = it },
            label = "Buyer's phone or email (optional)",
        )
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(checked = consent.value, onCheckedChange = { consent.value = it })
            Text(
                "The buyer agrees that their name is recorded against this product and shown on " +
                    "its public page as chosen below.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(checked = showFull.value, onCheckedChange = { showFull.value = it })
            Text(
                "Show the buyer's full name. Leave unticked to show it masked, for example " +
                    """"J*** H***".""",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // Only the code, the buyer name, consent and op.busy decide whether the button is enabled.
        // For example, with code "A1", buyer "Ann" and consent unticked, the button stays
        // disabled. Contact can stay blank and showFull can be unticked without blocking
        // submission.
        Primary(
            "Register sale",
            enabled = !op.busy && code.value.isNotBlank() &&
                buyer.value.isNotBlank() && consent.value,
            onClick = ::registerSale,
        )
        // Status gets the same op whose busy flag disables the button.
        Status(op)
    }

    /**
     * Passes the MutableState holders themselves rather than their current values, so sellSale can
     * both read the input and update saleQueued and sale.
     */
    private fun registerSale() {
        op.run { sellSale(outbox, code, buyer, contact, consent, showFull, saleQueued, sale) }
    }
}
