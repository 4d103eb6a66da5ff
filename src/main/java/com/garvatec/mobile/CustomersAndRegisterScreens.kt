/*
 * Two Compose screens: a customer lookup that keeps a search query and a list of sale matches, and
 * a product registration flow that shows either a form or a result view for the created Product.
 * Each screen holds its state in remembered MutableState objects and passes the holders themselves
 * to child composables, so the children and the screen read and write the same state. The
 * registration screen decides its whole layout from `created`: null shows the form, and non-null
 * shows the code, QR and actions.
 */
package com.garvatec.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
internal fun CustomersScreen(api: ApiClient, onBack: () -> Unit) {
    // query and results are passed as holders rather than values, so CustomersSheetContent and
    // every CustomerMatchRow share them, and a write from any of them recomposes this screen.
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<SaleMatch>>(emptyList()) }
    val op = rememberOp()

    Page(title = "Find a customer", onBack = onBack) {
        Hint(
            "For a customer who comes back without their slip. Search the name recorded " +
                "at the sale, check their ID, then report the item.",
        )

        Sheet {
            CustomersSheetContent(op, api, query, results)
        }

        // Draws one Sheet per match in list order; an empty list leaves only the search sheet.
        results.value.forEach { match ->
            Sheet {
                CustomerMatchRow(match, op, api, query, results)
            }
        }
    }
}

@Composable
internal fun RegisterScreen(api: ApiClient, outbox: Outbox, onBack: () -> Unit) {
    val sku = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // A non-null value switches the screen to the result view, and setting it back to null returns
    // to the form.
    val created = remember { mutableStateOf<Product?>(null) }
    // Only controls the no-network alert on the result view; Register another does not reset it.
    val createdQueued = remember { mutableStateOf(false) }
    val op = rememberOp()

    // Copied into a local val so the null check smart-casts.
    val result = created.value
    if (result != null) {
        Page(title = "Product registered", onBack = onBack) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(result.name, style = MaterialTheme.typography.headlineSmall)
                StitchedCode(result.code)
                // trimEnd drops every trailing slash, so a base ending in "/" or "//" with code
                // "AB12" still gives ".../verify.html?code=AB12" with a single slash.
                Image(
                    qrBitmap(api.baseUrl.trimEnd('/') + "/verify.html?code=" + result.code).asImageBitmap(),
                    "QR code for " + result.code,
                    Modifier
                        .size(220.dp)
                        .background(Color.White)
                        .border(1.dp, MaterialTheme.colorScheme.outline)
                        .padding(10.dp),
                )
                Hint("This QR goes on the product tag. It opens the public check page.")
                if (createdQueued.value) {
                    Alert(
                        "No network. This code was made on the phone and will be sent automatically " +
                            "when the connection is back. Until then the check page will not know it.",
                    )
                }
            }
            // Clearing created brings back the form, and emptying the three fields makes it start
            // blank.
            Primary(
                label = "Register another",
                onClick = {
                    created.value = null
                    sku.value = ""
                    name.value = ""
                    description.value = ""
                },
            )
            Secondary(label = "Done", onClick = onBack)
        }
        // Returning here stops the form Page below from also being emitted while a result is
        // shown.
        return
    }

    Page(title = "Register a product", onBack = onBack) {
        Hint(
            "Creates the product's unique ID code and QR code. Print the QR on the tag " +
                "before the item leaves the production line.",
        )

        Sheet {
            // created is given only to this sheet; no other code in this file sets it to a
            // non-null value.
            RegisterScreenSheet(op, outbox, sku, name, description, createdQueued, created).invoke(this, currentComposer, 0)
        }
    }
}
