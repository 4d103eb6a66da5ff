/*
 * Lays out a lookup form where scanning a code looks it up at once and the button looks up the
 * typed code, both running inside op.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class LookupSheetContent(
    private val op: Op,
    private val api: ApiClient,
    private val code: MutableState<String>,
    private val detail: MutableState<ProductDetail?>,
    private val newCode: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        CodeField(code.value, { code.value = it }) { scanned ->
            detail.value = null
            newCode.value = null
            op.run { lookupProductDetail(api, scanned, detail) }
        }
        val canLookUp = !op.busy && !code.value.isBlank()
        Primary("Look up", canLookUp) {
            detail.value = null
            newCode.value = null
            op.run {
                detail.value = api.lookup(
                    code.value
                )
            }
        }
        Status(op)
    }
}
