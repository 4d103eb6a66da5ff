/*
 * Collects an email and password, signs in through op against the typed server when the button is
 * tapped, and passes the fetched Me to onSignedIn.
 */
package com.garvatec.mobile

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

@Composable
internal fun ColumnScope.LoginFields(
    op: Op,
    api: ApiClient,
    prefs: SharedPreferences,
    onSignedIn: (Me) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    server: MutableState<String>
) {
    Field(email.value, { email.value = it }, "Email",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    Field(password.value, { password.value = it }, "Password",
        keyboardOptions = passwordKeyboard, visualTransformation = PasswordVisualTransformation())
    // The button stays disabled while op is busy. Email must be non-blank, but the password only
    // has to be non-empty.
    Primary("Sign in", enabled = !op.busy && email.value.isNotBlank() && password.value.isNotEmpty()) {
        op.run {
            // The trimmed server is set and saved before login so the call goes to it, and it
            // stays saved even if login then fails.
            api.baseUrl = server.value.trim()
            prefs.edit().putString("server", api.baseUrl).apply()
            api.login(email.value, password.value)
            onSignedIn(api.me())
        }
    }
    Status(op)
}
