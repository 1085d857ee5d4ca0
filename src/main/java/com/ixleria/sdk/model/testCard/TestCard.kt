/*
 * Holds one test card, with all the values it fills into the form.
 */
package com.ixleria.sdk.model.testCard

data class TestCard(
    val label: String,
    val brand: String,
    val pan: String,
    val expiryDate: String,
    val securityCode: String,
)
