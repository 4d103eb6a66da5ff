/*
 * Checks that the two new passwords match, sends the change, clears all three fields, then either
 * finishes a forced flow or flags success.
 */
package com.garvatec.mobile

import androidx.compose.runtime.MutableState

internal suspend fun submitPasswordChange(
    api: ApiClient,
    forced: Boolean,
    onDone: () -> Unit,
    next: MutableState<String>,
    again: MutableState<String>,
    current: MutableState<String>,
    saved: MutableState<Boolean>,
) {
    // Thrown before any request, so a mismatch leaves every field as typed.
    if (next.value != again.value) throw ApiException("The two new passwords don't match.")
    api.changePassword(current.value, next.value)
    current.value = ""
    next.value = ""
    again.value = ""
    if (forced) onDone() else saved.value = true
}
