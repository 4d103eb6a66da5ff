/*
 * Holds the app's colors: four fixed values usable anywhere, and composable getters read during
 * composition, mostly mapped to the active Material color scheme.
 */
package com.garvatec.mobile

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ──────────────────────────────────────────────────────────────────────────────
// Brand colors.
// ──────────────────────────────────────────────────────────────────────────────

object Brand {
    /**
     * These are plain constants, so code outside a composable can read them, unlike the getters
     * below.
     */
    val Ink = Color(0xFF1B2547)
    val Sky = Color(0xFF0B6FC2)
    val OnInk = Color(0xFFF4F3EE)
    val Signal = Color(0xFFB8261E)

    // --- Composable colors; most follow the Material color scheme. ---

    val thread @Composable get() = Color(0xFFA97F2E)
    /**
     * Like thread, ok returns a fixed color rather than a theme role, so it stays the same under
     * every color scheme.
     */
    val ok @Composable get() = Color(0xFF1D6A50)
    /**
     * From here on, each getter reads MaterialTheme.colorScheme at call time and follows the
     * current theme.
     */
    val steel @Composable get() = MaterialTheme.colorScheme.outline
    val muted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val signal @Composable get() = MaterialTheme.colorScheme.error
    val signalTint @Composable get() = MaterialTheme.colorScheme.errorContainer
    val accent @Composable get() = MaterialTheme.colorScheme.secondary
    val surface @Composable get() = MaterialTheme.colorScheme.surface
}
