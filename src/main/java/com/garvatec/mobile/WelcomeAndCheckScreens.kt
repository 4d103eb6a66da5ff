/*
 * Builds two Compose screens: a welcome page whose two sheets pass on the check and sign-in
 * callbacks, and a check page that keeps its scan state itself.
 */
package com.garvatec.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun WelcomeScreen(onCheck: () -> Unit, onSignIn: () -> Unit) = Page(null, null) {
    Heading("Know it's the real thing.")
    Hint("Check any ProdID-Check tag in seconds. No account needed.")
    Sheet { with(WelcomeCheckSheet(onCheck)) { Sheet() } }
    Sheet { with(WelcomeSignInSheet(onSignIn)) { Sheet() } }
}

// --- Check: the no-sign-in backbone --------------------------------------------

@Composable
internal fun CheckScreen(api: ApiClient, onBack: () -> Unit) {
    // These remembered holders keep their values across recomposition and go to CheckScanContent.
    val code = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<VerifyResult?>(null) }
    val op = rememberOp()

    Page("Check a product", onBack) {
        Sheet {
            CheckScanContent(op, api, code, result)
        }
        // The details sheet shows only while result holds a value, so it stays hidden until one is
        // stored.
        result.value?.let { r ->
            Sheet { VerifyResultDetails(r) }
        }
    }
}
