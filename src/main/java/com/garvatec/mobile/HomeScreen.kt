/*
 * Shows the home screen for a signed-in account, picking the manufacturer or store set of actions
 * from me.kind. It also shows banners for a missing screen lock, for actions waiting in the outbox
 * and for a refused-action notice. Two loaders share the products and loaded state that the list
 * sheet reads: a load run through op that restarts whenever tick changes, and a ten-second poll.
 * Navigation and sign-out are handed back to the caller's callbacks.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
internal fun HomeScreen(
    client: ApiClient,
    outbox: Outbox,
    me: Me,
    noScreenLock: Boolean,
    onNav: (Screen) -> Unit,
    onSignOut: () -> Unit
) {
    // Any kind other than exactly "MANUFACTURER", including a blank or differently cased value,
    // gets the store layout.
    val isMaker = me.kind == "MANUFACTURER"
    // products and loaded stay as state objects, not delegated vars, because they are passed whole
    // to loadProducts and HomeScreenProductRows.
    val products = remember { mutableStateOf<List<Product>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    // tick is only the key of the effect below. Starting at 0, it runs the load once on first
    // composition, and each Refresh tap bumps it, which cancels and relaunches that effect.
    var tick by remember { mutableStateOf(0) }

    val op = rememberOp()
    LaunchedEffect(tick) {
        op.run {
            loadProducts(client, products, loaded)
        }
    }

    // Refresh the product list every ten seconds while the screen is shown.
    LaunchedEffect(Unit) {
        while (true) {
            delay(10_000)
            // The first poll comes ten seconds after the screen appears, so the initial list
            // depends on the tick-keyed load above.
            try {
                products.value = client.products()
                loaded.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // the list stays on what it showed last
            }
        }
    }

    Page(
        null,
        null,
        {
            TextButton(
                onClick = onSignOut,
                colors = ButtonDefaults.textButtonColors(contentColor = Brand.OnInk)
            ) { Text("Sign out") }
        },
    ) {
        // When org is blank, the role label becomes the heading. The hint on the next line shows
        // the role only when org is the heading, so the label never appears twice.
        Heading(me.org.ifBlank { if (isMaker) "Manufacturer" else "Store" })
        if (me.org.isNotBlank()) Hint(if (isMaker) "Manufacturer" else "Store")
        if (noScreenLock) {
            Alert(
                "This phone has no screen lock, so ProdID-Check will not keep you " +
                    "signed in when the app is closed. Set a PIN, pattern or " +
                    "fingerprint in the phone's settings to turn that on."
            )
        }
        // The banner quotes the count, so a pending value of 3 reads "3 action(s) done without a
        // network".
        if (outbox.pending > 0) {
            Alert(
                "${outbox.pending} action(s) done without a network. They will be " +
                    "sent automatically when the connection is back. Keep the app " +
                    "open and signed in."
            )
        }
        // Dismiss sets outbox.notice to null, the same field that gates this alert.
        outbox.notice?.let { refused ->
            Alert(refused)
            TextButton(onClick = { outbox.notice = null }) { Text("Dismiss") }
        }
        // Manufacturers and stores get separate sets of four actions, and the two actions after
        // this branch are shown to both.
        if (isMaker) {
            ActionRow(
                "Register a product",
                "Create its ID code and QR tag",
                onClick = { onNav(Screen.REGISTER) }
            )
            ActionRow(
                "Register many products",
                "Make codes for a whole batch at once",
                onClick = { onNav(Screen.REGISTER_MANY) }
            )
            ActionRow(
                "Dispatch to a store",
                "Send an item to one of your stores",
                onClick = { onNav(Screen.DISPATCH) }
            )
            ActionRow(
                "Dispatch many to a store",
                "Scan a whole box, one tag after another",
                onClick = { onNav(Screen.DISPATCH_MANY) }
            )
        } else {
            ActionRow(
                "Receive stock",
                "Scan an item that was sent to this store",
                onClick = { onNav(Screen.RECEIVE) }
            )
            ActionRow(
                "Receive many",
                "Scan a whole delivery, one tag after another",
                onClick = { onNav(Screen.RECEIVE_MANY) }
            )
            ActionRow(
                "Register a sale",
                "Record the buyer and give them a handover code",
                onClick = { onNav(Screen.SELL) }
            )
            ActionRow(
                "Find a customer's purchase",
                "For a customer who lost their slip",
                onClick = { onNav(Screen.CUSTOMERS) }
            )
        }
        ActionRow(
            "Look up a product",
            "History, owner and reports",
            onClick = { onNav(Screen.LOOKUP) }
        )
        ActionRow(
            "Change my password",
            "Update the password you sign in with",
            onClick = { onNav(Screen.ACCOUNT) }
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (isMaker) "Your products" else "Stock and sales",
                style = MaterialTheme.typography.titleLarge
            )
            // Incrementing tick is what reruns the load. No fetch is made here directly.
            TextButton(onClick = { tick++ }) { Text("Refresh") }
        }
        // Status gets the same op that runs the tick-keyed load.
        Status(op)
        Sheet {
            // loaded only turns true after a successful fetch, so an empty list already fetched is
            // told apart from one not fetched yet.
            if (!loaded.value) {
                Hint("Loading...")
            } else if (products.value.isEmpty()) {
                Hint(
                    if (isMaker) "No products yet. Register one above."
                    else "Nothing received yet. Scan an item that was sent to you.",
                )
            } else {
                Hint(
                    if (isMaker) "${products.value.size} product(s)."
                    else "${products.value.size} in stock. Tap to view or sell."
                )
                // The rows get loaded and products as state objects rather than the current list.
                HomeScreenProductRows(isMaker, loaded, products)
            }
        }
    }
}
