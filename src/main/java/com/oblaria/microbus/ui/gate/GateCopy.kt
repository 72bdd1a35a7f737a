/*
 * Bundles a title, a description and an optional labelled action callback.
 */
package com.oblaria.microbus.ui.gate

internal data class GateCopy(
    val title: String,
    val description: String,
    val actionLabel: String?,
    val onAction: (() -> Unit)?
)
