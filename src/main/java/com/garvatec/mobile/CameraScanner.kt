package com.garvatec.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Stand-in for the camera scanner: the camera is a device these machines lack. A full-screen
 * panel with the title, a text entry for the code that a scanner reads, "Use code" and "Close".
 * With [multiple] it stays open after each code.
 */
@Composable
fun CameraScanner(onCode: (String) -> Unit, onClose: () -> Unit, multiple: Boolean, title: String) {
    var read by remember { mutableStateOf("") }
    // Dismissing the dialog, by back or a tap outside, calls onClose just like the Close button.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(Brand.Ink).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(title, color = Brand.OnInk, style = MaterialTheme.typography.titleMedium)
            Sheet {
                Field(read, { read = it }, "Code read by the scanner")
                Primary("Use code", enabled = read.isNotBlank()) {
                    // The button is disabled for blank input, so onCode always gets a non-empty
                    // trimmed code.
                    val code = read.trim()
                    // The field is emptied before the callback, so in multiple mode the next scan
                    // starts from a blank field.
                    read = ""
                    onCode(code)
                    // In multiple mode the dialog stays open, and only Close or a dismiss ends the
                    // scanning.
                    if (!multiple) onClose()
                }
                Secondary("Close", onClick = onClose)
            }
        }
    }
}
