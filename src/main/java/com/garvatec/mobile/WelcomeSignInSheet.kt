/*
 * Shows the staff section of the welcome screen: a heading, a hint listing what staff can do, and
 * a secondary button that calls the supplied onSignIn callback when tapped.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class WelcomeSignInSheet(private val onSignIn: () -> Unit) {

    @Composable
    fun ColumnScope.Sheet() {
        Text("For brands and stores", style = MaterialTheme.typography.titleMedium)
        Hint("Register products, dispatch them to stores, receive stock and record sales.")
        Secondary("Staff sign in", onClick = onSignIn)
    }
}
