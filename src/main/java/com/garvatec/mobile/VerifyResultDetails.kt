package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
// The verdict for a checked code: the item, any report against it, where
// it is held and who owns it, or a warning for an unknown code.
internal fun ColumnScope.VerifyResultDetails(r: VerifyResult) {
    if (r.genuine) {
        Text("Authentic", color = Brand.ok,
            style = MaterialTheme.typography.headlineSmall)
        // A missing name gives an empty line rather than hiding the row.
        Text(r.name ?: "", style = MaterialTheme.typography.titleLarge)
        Text(listOfNotNull(r.manufacturer, r.sku).joinToString("  ·  "),
            color = Brand.muted)
        r.code?.let { Text(it, color = Brand.muted, fontSize = 12.sp,
            fontFamily = FontFamily.Monospace) }
        // A report first, then the status, then where it is held and who
        // owns it now.
        r.flag?.let {
            // The flag text is lowercased to sit mid-sentence.
            Alert("Reported ${it.lowercase()}. Do not buy this item. Contact the brand.")
        }
        // statusDetail wins over status; only one of the two is ever shown.
        r.statusDetail?.let { Text(it) } ?: r.status?.let { Text(it) }
        r.store?.let { Text("Held by: $it") }
        r.owner?.let { Text("Owner: $it") }
        // Zero transfers shows nothing; one reads "1 time.", more read e.g. "3 times.".
        if (r.transferCount > 0)
            Hint("Passed to a new owner ${r.transferCount} time" +
                    if (r.transferCount == 1) "." else "s.")
    } else Alert("We don't recognise this code. Check for typing mistakes. " +
            "If it is correct, treat the item with caution and ask the brand or the store.")
}
