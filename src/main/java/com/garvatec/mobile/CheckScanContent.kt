/*
 * Builds the code-entry controls. A scan sends the scanned text straight to api.verify, while
 * typed text waits for Check. Every path clears result first, so an old verdict never sits beside
 * new input.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
// The scan/paste entry and the Check button. Editing or scanning a code
// clears the previous result.
internal fun ColumnScope.CheckScanContent(
    op: Op,
    api: ApiClient,
    code: MutableState<String>,
    result: MutableState<VerifyResult?>,
) {
    CodeField(code.value,
        onChange = remember { { code.value = it; result.value = null } },
        onScanned = remember(op, api) { { scanned ->
            result.value = null
            op.run { result.value = api.verify(scanned) }
        } })
    // Check stays disabled while op is busy or the field is blank, including a field holding only
    // spaces.
    Primary("Check", enabled = !op.busy && code.value.isNotBlank(),
        onClick = remember(op, api) {
            { result.value = null; op.run { result.value = api.verify(code.value) } }
        })
    Status(op)
}
