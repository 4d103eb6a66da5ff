/*
 * Supplies the app's look and the Compose pieces its screens are built from: a Material theme made
 * from Brand colours, a page frame with a fixed top bar over a scrolling body, cards, text styles,
 * three kinds of button, text fields, a status pill, and a QR bitmap maker. A screen puts its
 * content inside Page, groups it in Sheet, and wires the buttons and fields to state and callbacks
 * it owns itself. CodeField is the one piece here that keeps its own state, whether the scanner
 * dialog is open, and it hands each scanned code back through the caller's callbacks.
 */
package com.garvatec.mobile

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The brand's Material theme: ink for primary, sky for secondary, signal for errors. */
@Composable
fun ProdIdTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Brand.Ink,
        onPrimary = Brand.OnInk,
        secondary = Brand.Sky,
        error = Brand.Signal,
        errorContainer = Color(0xFFF8E1DF),
        onErrorContainer = Color(0xFF5C100B),
        background = Color(0xFFF7F6F1),
        surface = Color.White,
        outline = Color(0xFFC9C7BE),
    ),
    content = content,
)

/**
 * A whole screen: an ink top bar with the title (a Back button when [onBack] is set, [actions] on
 * the right) above a scrolling column of [content].
 */
@Composable
fun Page(
    title: String?,
    onBack: (() -> Unit)?,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The top bar comes first and the body takes the rest of the height through weight(1f), so the
    // bar stays put while only the body scrolls.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // statusBarsPadding comes after the background, so the ink colour runs up under the status
        // bar while the buttons and title sit below it.
        Row(
            Modifier.fillMaxWidth().background(Brand.Ink).statusBarsPadding()
                .heightIn(min = 56.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Back button is shown only when onBack is given; a null onBack leaves the title
            // flush at the left.
            onBack?.let {
                TextButton(onClick = it, colors = ButtonDefaults.textButtonColors(contentColor = Brand.OnInk)) { Text("Back") }
            }
            // A null title falls back to the app name, and weight(1f) lets the title take the free
            // width so that any actions are pushed to the right edge.
            Text(
                title ?: "ProdID-Check",
                color = Brand.OnInk,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            // Actions run in the bar's RowScope, so they can use weight or alignment within the
            // row.
            actions?.invoke(this)
        }
        // The insets and the 16dp padding come after verticalScroll, so they pad the scrolled
        // content rather than the viewport: the last field can be scrolled clear of the navigation
        // bar and the keyboard.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .navigationBarsPadding().imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A white card that groups one part of a page. */
@Composable
fun Sheet(content: @Composable ColumnScope.() -> Unit) {
    // Rounded 12dp corners with a thin steel border, set on the full page width.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, Brand.steel),
    ) {
        // The content is laid out as a padded column with 10dp between children, slightly tighter
        // than the page's 12dp.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * A page's headline: semi-bold, in ink.
 */
@Composable
fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall, color = Brand.Ink, fontWeight = FontWeight.SemiBold)
}

/**
 * Secondary text in the muted colour; ActionRow also uses it for its subtitle line.
 */
@Composable
fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = Brand.muted)
}

/** A warning box in the signal tint. */
@Composable
fun Alert(text: String) {
    // The text colour comes from the current theme's onErrorContainer, so it matches the alert
    // tint only inside ProdIdTheme.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = Brand.signalTint) {
        Text(text, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/**
 * A filled button in the theme's primary colour; with enabled false it is greyed out and ignores
 * taps.
 */
@Composable
fun Primary(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(onClick, modifier, enabled) { Text(label) }
}

/**
 * An outlined button for the lesser choice next to a Primary.
 */
@Composable
fun Secondary(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier, enabled) { Text(label) }
}

/** A button for an action that cannot be taken back, such as a report. */
@Composable
fun Danger(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Only the container colour is overridden; the text colour and the disabled look stay as the
    // theme gives them.
    Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = Brand.signal)) { Text(label) }
}

/**
 * A labelled text field that is single-line by default and always fills the available width.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
) {
    // fillMaxWidth is appended to the caller's modifier, so a weight passed in from a Row, as
    // CodeField does, still decides the width inside that row.
    OutlinedTextField(
        value, onChange, modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        singleLine = singleLine,
    )
}

/** A product-code field with a Scan button; a scan fills the field, then [onScanned] runs. */
@Composable
fun CodeField(value: String, onChange: (String) -> Unit, onScanned: ((String) -> Unit)? = null) {
    // Whether the scanner dialog is open; this is held only in this composition.
    var scanning by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field takes whatever width the Scan button leaves over.
        Field(value, onChange, "Product code", Modifier.weight(1f))
        Secondary("Scan") { scanning = true }
    }
    // The dialog exists only while scanning is true; with multiple = false the scanner calls
    // onClose after one code. For a read of " abc ", onChange gets "abc", then onScanned gets
    // "abc", then scanning turns false.
    if (scanning) {
        CameraScanner(
            onCode = { code ->
                onChange(code)
                onScanned?.invoke(code)
            },
            onClose = { scanning = false },
            multiple = false,
            title = "Point the camera at the tag's QR code",
        )
    }
}

/** The item's state as a coloured pill; a report shows instead, in the signal colour. */
@Composable
fun StatusPill(product: Product) {
    // A flag wins over the state: "LOCKED" gives "Locked", any other flag such as "STOLEN" gives
    // "Reported stolen". Without a flag the state is mapped to words, and an unknown state is
    // shown as it stands.
    val text = product.flag?.let { if (it == "LOCKED") "Locked" else "Reported " + it.lowercase() }
        ?: when (product.state) {
            "REGISTERED" -> "Registered"
            "DISPATCHED" -> "On its way to a store"
            "AT_STORE" -> "In store"
            "SOLD" -> "Sold"
            else -> product.state
        }
    // A flag of any kind, LOCKED included, is shown in signal; otherwise SOLD is shown in the ok
    // colour and every other state in sky.
    val color = if (product.flag != null) Brand.Signal else if (product.state == "SOLD") Brand.ok else Brand.Sky
    Text(
        text,
        Modifier.background(color, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A code set in monospace inside a stitched tag border, easy to read out. */
@Composable
fun StitchedCode(code: String) {
    // Monospace at 18sp, with the thread-coloured border drawn before the padding so that it sits
    // outside the text.
    Text(
        code,
        Modifier.border(2.dp, Brand.thread, RoundedCornerShape(6.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
        fontFamily = FontFamily.Monospace,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        color = Brand.Ink,
    )
}

/** A tappable row on the Home hub: what the action is, and a line on what it does. */
@Composable
fun ActionRow(title: String, subtitle: String, onClick: () -> Unit) {
    // The whole card takes the tap, not just the title.
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, Brand.steel),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = Brand.Ink)
            Hint(subtitle)
        }
    }
}

/** The round green seal on a confirmation page. */
@Composable
fun Seal() {
    // A 72dp circle with the tick centred in it.
    Box(Modifier.size(72.dp).background(Brand.ok, CircleShape), contentAlignment = Alignment.Center) {
        Text("✓", color = Color.White, fontSize = 36.sp)
    }
}

/** A black-on-white QR code of [text], for the product tag. */
fun qrBitmap(text: String, size: Int = 512): Bitmap {
    // The writer returns a size by size bit matrix, with the QR modules scaled up to fill it.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // The pixels are filled row by row, with x = it % size and y = it / size, the order
    // createBitmap expects; for size 512, index 1025 is x 1, y 2.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    // The bitmap is built straight from the pixel array at the same width and height, in
    // ARGB_8888.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
