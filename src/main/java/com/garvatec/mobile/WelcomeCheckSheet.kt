/*
 * Shows the welcome-screen button for checking a product, which calls the supplied onCheck, along
 * with a hint about scanning or typing the code.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Welcome screen entry for checking a product. */
class WelcomeCheckSheet(private val onCheck: () -> Unit) {

    @Composable
    fun ColumnScope.Sheet() {
        Primary("Check a product", onClick = onCheck)
        Hint("Scan the QR code on the tag, or type the code printed beside it.")
    }
}
