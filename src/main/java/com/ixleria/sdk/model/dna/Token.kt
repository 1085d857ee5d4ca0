/*
 * Holds a saved card's token with its brand and displayed number.
 */
package com.ixleria.sdk.model.dna

data class Token(val token: String, val brand: String, val pan: String)
