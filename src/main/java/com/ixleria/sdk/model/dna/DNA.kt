/*
 * Holds the session settings the payment form is built from. isRegister treats a zero amount as
 * card registration instead of a payment.
 */
package com.ixleria.sdk.model.dna

import com.ixleria.sdk.model.testCard.TestCard

data class DNA(
    val mode: String,
    val apiRestVersion: String,
    val jSessionId: String,
    val shopName: String,
    val orderId: String?,
    val amount: Long,
    val currency: String,
    val forceToken: Boolean,
    val categoryList: List<Category>,
    val tokenList: List<Token>,
    val fields: List<Field>,
    val testCards: List<TestCard>,
) {
    fun isRegister() = amount == 0L
}
