/*
 * Renders the register sheet as a composable body that receives a column scope, a composer and a
 * changed mask. It shows three text fields bound to the SKU, name and description states, a button
 * that registers the product, and the status of op. Each field's change lambda is cached in the
 * composer so recomposition reuses it. The button's lambda is rebuilt whenever op or outbox
 * changes. On click the button reads the three states, passes them to outbox.register and writes
 * the outcome into createdQueued and created, while private overloads below resolve default masks
 * and run the real Field, Primary and Status composables.
 */
package com.garvatec.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation

/** Sheet content of the register screen: SKU, name and description fields and the button that registers the product. */
internal class RegisterScreenSheet(
    private val op: Op,
    private val outbox: Outbox,
    private val sku: MutableState<String>,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val createdQueued: MutableState<Boolean>,
    private val created: MutableState<Product?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // The whole body is skipped only when the changed mask has bit 16 set and bit 1 clear and
        // the composer allows skipping; otherwise every field, the button and the status are
        // emitted again.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end are both guarded by isTraceInProgress, so an event is opened and
            // closed only while tracing is on.
            if (isTraceInProgress()) {
                traceEventStart(
                    894496502,
                    changed,
                    -1,
                    "com.garvatec.mobile.RegisterScreen.<anonymous>.<anonymous> (MainActivity.kt:559)"
                )
            }
            // Reading the state's value during composition subscribes this body to it, so typing
            // in the SKU field recomposes the sheet with the new text.
            val skuText: String = registerScreenSku(sku)
            composer.startReplaceGroup(-500854528)
            val skuState: MutableState<String> = sku
            // The setter lambda is built only while the remembered slot is still empty, on first
            // composition; later passes reuse the same instance, so Field gets a stable callback.
            var onSkuChange: Any? = composer.rememberedValue()
            if (onSkuChange === Composer.Empty) {
                val setSku: (String) -> Unit = {
                    setRegisterScreenSku(skuState, it)
                }
                composer.updateRememberedValue(setSku)
                onSkuChange = setSku
            }
            composer.endReplaceGroup()
            Field(
                skuText,
                onSkuChange as Function1<String, Unit>,
                "SKU",
                null,
                null,
                null,
                false,
                composer,
                432,
                120
            )
            val nameText: String = registerScreenName(name)
            composer.startReplaceGroup(-500853087)
            val nameState: MutableState<String> = name
            var onNameChange: Any? = composer.rememberedValue()
            if (onNameChange === Composer.Empty) {
                val setName: (String) -> Unit = {
                    setRegisterScreenName(nameState, it)
                }
                composer.updateRememberedValue(setName)
                onNameChange = setName
            }
            composer.endReplaceGroup()
            Field(
                nameText,
                onNameChange as Function1<String, Unit>,
                "Product name",
                null,
                null,
                null,
                false,
                composer,
                432,
                120
            )
            val descriptionText: String = registerScreenDescription(description)
            composer.startReplaceGroup(-500851096)
            val descriptionState: MutableState<String> = description
            var onDescriptionChange: Any? = composer.rememberedValue()
            if (onDescriptionChange === Composer.Empty) {
                val setDescription: (String) -> Unit = {
                    setRegisterScreenDescription(descriptionState, it)
                }
                composer.updateRememberedValue(setDescription)
                onDescriptionChange = setDescription
            }
            composer.endReplaceGroup()
            // Default mask 56 sets bits 8, 16 and 32 but not 64, so the description field takes
            // the default modifier, keyboard and transformation but keeps singleLine false; SKU
            // and name pass 120, which also sets 64 and makes them single-line.
            Field(
                descriptionText,
                onDescriptionChange as Function1<String, Unit>,
                "Description (optional)",
                null,
                null,
                null,
                false,
                composer,
                1573296,
                56
            )
            // The button is enabled only when op is not busy and both SKU and name hold a
            // non-whitespace character; a SKU of three spaces disables it, while an empty
            // description does not.
            val enabled: Boolean =
                !op.busy && !registerScreenSku(sku).isBlank() && !registerScreenName(
                    name
                ).isBlank()
            composer.startReplaceGroup(-500845565)
            // Boolean or evaluates both operands, so both changedInstance checks run on every
            // pass; if op or outbox is a different instance, the click lambda is rebuilt to
            // capture the new one.
            val invalid: Boolean = composer.changedInstance(op) or composer.changedInstance(outbox)
            var onGenerate: Any? = composer.rememberedValue()
            if (invalid || onGenerate === Composer.Empty) {
                // Registers the product through the outbox and stores whether it was queued and the product.
                val generate: () -> Unit = {
                    op.run {
                        // The values are read when the button is clicked, not when the sheet was
                        // composed, so the latest typed text is what gets registered.
                        val outcome = outbox.register(
                            registerScreenSku(sku),
                            registerScreenName(name),
                            registerScreenDescription(description),
                        )
                        // Both states are written only after register returns; if it throws,
                        // created and createdQueued keep their previous values.
                        setRegisterScreenCreatedQueued(createdQueued, outcome.queued)
                        setRegisterScreenCreated(created, outcome.product)
                    }
                }
                composer.updateRememberedValue(generate)
                onGenerate = generate
            }
            composer.endReplaceGroup()
            // Default mask 4 takes the default modifier; bit 2 is clear, so the computed enabled
            // flag is used as given.
            Primary(
                "Generate ID code",
                enabled,
                null,
                onGenerate as Function0<Unit>,
                composer,
                6,
                4
            )
            // Status receives the same op whose busy flag gates the button.
            Status(op, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/**
 * These accessors read the passed state directly, so a read made through them during composition
 * subscribes the caller just like a direct value read.
 */
private fun registerScreenSku(state: MutableState<String>) = state.value

private fun setRegisterScreenSku(state: MutableState<String>, value: String) {
    state.value = value
}

private fun registerScreenName(state: MutableState<String>) = state.value

private fun setRegisterScreenName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun registerScreenDescription(state: MutableState<String>) = state.value

private fun setRegisterScreenDescription(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The outcome setters write any value, including a null product, straight into the state.
 */
private fun setRegisterScreenCreatedQueued(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRegisterScreenCreated(state: MutableState<Product?>, value: Product?) {
    state.value = value
}

// The compiled calls above pass the composer, a changed mask and a default mask (a set bit means
// "use the parameter's default"; the value passed for it is a placeholder). These overloads run the
// real composables on that composer.

@JvmName("fieldOn")
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier?,
    keyboardOptions: KeyboardOptions?,
    visualTransformation: VisualTransformation?,
    singleLine: Boolean,
    composer: Composer,
    changed: Int,
    default: Int,
) = composeOn(composer) {
    // Each clear default bit needs a non-null argument, because the value is taken with !!. A set
    // bit swaps in Modifier, KeyboardOptions.Default or VisualTransformation.None, and bit 64
    // forces singleLine to true whatever was passed. The changed mask is not used.
    Field(
        value, onChange, label,
        if (default and 8 != 0) Modifier else modifier!!,
        if (default and 16 != 0) KeyboardOptions.Default else keyboardOptions!!,
        if (default and 32 != 0) VisualTransformation.None else visualTransformation!!,
        default and 64 != 0 || singleLine,
    )
}

/**
 * Bit 2 forces enabled to true and bit 4 selects the plain Modifier; with bit 4 clear, a null
 * modifier throws.
 */
@JvmName("primaryOn")
private fun Primary(label: String, enabled: Boolean, modifier: Modifier?, onClick: () -> Unit, composer: Composer, changed: Int, default: Int) =
    composeOn(composer) { Primary(label, default and 2 != 0 || enabled, if (default and 4 != 0) Modifier else modifier!!, onClick) }

@JvmName("statusOn")
private fun Status(op: Op, composer: Composer, changed: Int) = composeOn(composer) { Status(op) }

/**
 * Invokes the composable lambda with the given composer and a changed value of 1, so the inner
 * calls run within that composer's current group.
 */
@Suppress("UNCHECKED_CAST")
private fun composeOn(composer: Composer, content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(composer, 1)
