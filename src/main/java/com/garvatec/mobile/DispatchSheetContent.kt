/*
 * Renders the dispatch form: a code field, one radio button per store and a Dispatch button that
 * hands the code and chosen store to the outbox. The result message lives in done and is shown
 * below the status.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ColumnScope.DispatchSheetContent(
    op: Op,
    outbox: Outbox,
    code: MutableState<String>,
    done: MutableState<String?>,
    stores: MutableState<List<StoreItem>>,
    chosen: MutableState<String?>,
) {
    // Editing the code clears the previous result message.
    CodeField(code.value, { code.value = it; done.value = null })
    Text("Store", fontWeight = FontWeight.SemiBold)
    // Hidden while op is busy.
    if (stores.value.isEmpty() && !op.busy) {
        Hint("No stores yet. Add one in the web admin first.")
    }
    stores.value.forEach { s ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = chosen.value == s.storeId,
                onClick = { chosen.value = s.storeId },
            )
            Text(s.label)
        }
    }
    // Enabled only with a non-blank code and a chosen store, which is why chosen.value!! below
    // cannot fail when clicked.
    Primary(
        "Dispatch",
        enabled = !op.busy && code.value.isNotBlank() && chosen.value != null,
    ) {
        op.run {
            val dispatched = outbox.dispatch(code.value, chosen.value!!)
            // A null result is reported as saved for later sending.
            done.value = if (dispatched != null) {
                "${dispatched.name} is now on its way to the store."
            } else {
                "No network. Saved, and it will be sent automatically."
            }
            // The code is cleared after either outcome.
            code.value = ""
        }
    }
    Status(op)
    done.value?.let { Good(it) }
}
