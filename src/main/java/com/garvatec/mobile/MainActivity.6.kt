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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
private fun CustomersScreen(api: ApiClient, onBack: () -> Unit) {
    var query by remember { mutableStateOf("") }
    // null means no search has run yet, which shows nothing; an empty list shows the no-match
    // hint.
    var results by remember { mutableStateOf<List<SaleMatch>?>(null) }
    val op = rememberOp()

    Page(title = "Find a customer", onBack = onBack) {
        Hint(
            "For a customer who comes back without their slip. Search the name recorded " +
                "at the sale, check their ID, then report the item.",
        )

        Sheet {
            Field(
                value = query,
                onChange = { query = it },
                label = "Customer name",
            )
            OpMessage(op.viewState)
            Primary(
                label = "Search",
                busy = op.viewState is ViewState.Loading,
                onClick = {
                    if (query.isNotBlank()) {
                        op.run(
                            onSuccess = { results = it },
                            block = { api.findRecentSales(query.trim()) },
                        )
                    }
                },
            )
        }

        results?.let { matches ->
            if (matches.isEmpty()) {
                Hint("No sales found for that name at this store.")
            }
            matches.forEach { match ->
                Sheet {
                    Text(match.productName, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Customer: ${match.customerLabel}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    StitchedCode(match.productCode)
                    // Every report button shares the search's op, so one busy request disables
                    // them all and an error shows under the search field.
                    Primary(
                        label = "Report this item missing",
                        busy = op.viewState is ViewState.Loading,
                        onClick = {
                            op.run(
                                // Drop the reported sale from the displayed list.
                                onSuccess = {
                                    results = results?.filterNot { row -> row.saleId == match.saleId }
                                },
                                block = { api.reportMissing(match.saleId) },
                            )
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun RegisterScreen(api: ApiClient, outbox: Outbox, onBack: () -> Unit) {
    var sku by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var created by remember { mutableStateOf<Product?>(null) }
    var createdQueued by remember { mutableStateOf(false) }
    val op = rememberOp()

    // Copied into a local val so the null check smart-casts; a delegated var such as created
    // cannot be smart-cast.
    val result = created
    if (result != null) {
        Page(title = "Product registered", onBack = onBack) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(result.name, style = MaterialTheme.typography.headlineSmall)
                StitchedCode(result.code)
                // trimEnd('/') keeps a base URL that ends in a slash from giving "//verify.html"
                // in the encoded link.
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
                // A queued product has a code made on the phone, so its QR works as soon as it is
                // printed, but the check page will not find it until the outbox has sent it.
                if (createdQueued) {
                    Alert(
                        "No network. This code was made on the phone and will be sent automatically " +
                            "when the connection is back. Until then the check page will not know it.",
                    )
                }
            }
            Primary(
                label = "Register another",
                onClick = {
                    created = null
                    sku = ""
                    name = ""
                    description = ""
                },
            )
            Secondary(label = "Done", onClick = onBack)
        }
        // Returning early means the registration form is not composed while a result is on screen.
        return
    }

    Page(title = "Register a product", onBack = onBack) {
        Hint(
            "Creates the product's unique ID code and QR code. Print the QR on the tag " +
                "before the item leaves the production line.",
        )

        Sheet {
            Field(value = sku, onChange = { sku = it }, label = "SKU")
            Field(value = name, onChange = { name = it }, label = "Name")
            Field(value = description, onChange = { description = it }, label = "Description")
            OpMessage(op.viewState)
            Primary(
                label = "Register",
                busy = op.viewState is ViewState.Loading,
                onClick = {
                    if (name.isNotBlank()) {
                        op.run(
                            // The outbox reports whether the product was only queued on the phone.
                            onSuccess = { registered ->
                                createdQueued = registered.queued
                                created = registered.product
                            },
                            block = { outbox.registerProduct(sku.trim(), name.trim(), description.trim()) },
                        )
                    }
                },
            )
        }
    }
}
