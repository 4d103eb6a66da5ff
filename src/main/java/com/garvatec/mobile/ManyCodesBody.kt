/*
 * Builds a column body that lists the codes of a ManyOutcome in monospace. It shows at most 50
 * rows, with dividers between them, and adds a hint with the count of the codes left out.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun ManyCodesBody(
    result: ManyOutcome,
): @Composable (ColumnScope.() -> Unit) = {
                result.codes.take(50).forEachIndexed { i, c ->
                    if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    // Only the first 50 codes get rows, and the first row has no divider above it.
                    // With 53 codes, 50 rows show and the hint says 3 more.
                    Text(c, fontFamily = FontFamily.Monospace, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
                }
                if (result.codes.size > 50) Hint("…and ${result.codes.size - 50} more. Share the list to get them all.")
}
