/*
 * Renders a password-change form into a column: three masked fields bound to caller-owned states,
 * a button that runs submitPasswordChange inside op, then op's status and a success note. When
 * forced, the first field asks for a temporary password and the labels change.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation

@Composable
internal fun ColumnScope.ChangePasswordContent(
    forced: Boolean,
    op: Op,
    api: ApiClient,
    onDone: () -> Unit,
    current: MutableState<String>,
    saved: MutableState<Boolean>,
    next: MutableState<String>,
    again: MutableState<String>,
) {
    Field(
        current.value,
        {
            current.value = it
            // Typing in the old-password field hides any earlier success note.
            saved.value = false
        },
        if (forced) "Temporary password" else "Current password",
        keyboardOptions = passwordKeyboard,
        visualTransformation = PasswordVisualTransformation(),
    )
    Field(next.value, { next.value = it }, "New password",
        keyboardOptions = passwordKeyboard, visualTransformation = PasswordVisualTransformation())
    Field(again.value, { again.value = it }, "New password again",
        keyboardOptions = passwordKeyboard, visualTransformation = PasswordVisualTransformation())
    Primary(
        if (forced) "Save password and continue" else "Change password",
        enabled = !op.busy && current.value.isNotEmpty() && next.value.length >= 10 && again.value.isNotEmpty(),
    ) { op.run { submitPasswordChange(api, forced, onDone, next, again, current, saved) } }
    Status(op)
    if (saved.value) Good("Password changed.")
}
