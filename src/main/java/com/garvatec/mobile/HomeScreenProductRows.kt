/*
 * Renders a list of products inside a column. Once loading has finished with no products, it shows
 * a hint whose wording depends on whether the user is the maker. Otherwise each product becomes a
 * block with its name, its monospace code and a status pill. Rows with a non-null flag get a
 * tinted background.
 */
package com.garvatec.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.HomeScreenProductRows(isMaker: Boolean, loaded: MutableState<Boolean>, products: MutableState<List<Product>>) {
    // The hint also requires loaded to be true, so an empty list that is still loading shows
    // nothing instead of a misleading empty message.
    if (loaded.value && products.value.isEmpty()) {
        Hint(
            if (isMaker) "No products yet. Register one above."
            else "No stock yet. Items appear here once the manufacturer dispatches them to you."
        )
    }
    products.value.forEachIndexed { index, p ->
        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        Column(
            Modifier
                .fillMaxWidth()
                .background(if (p.flag != null) Brand.signalTint else Color.Transparent)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(p.name, fontWeight = FontWeight.Medium)
            Text(p.code, color = Brand.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            StatusPill(p)
        }
    }
}
