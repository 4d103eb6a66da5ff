package com.garvatec.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * Reads the server URL from preferences, falling back to [DEFAULT_SERVER], and shows the app
 * edge-to-edge with a dark status bar.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent dark status bar style keeps status icons light over the edge-to-edge
        // content.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))

        // Private preferences file; a stored "server" entry overrides the built-in default on each
        // launch.
        val prefs = getSharedPreferences("prodid", MODE_PRIVATE)
        // The elvis guards a null from getString so ApiClient always receives a non-null URL.
        val client = ApiClient(prefs.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER)

        setContent { ProdIdTheme { App(client, prefs) } }
    }

    companion object {
        val DEFAULT_SERVER = "https://server.example"
    }
}
