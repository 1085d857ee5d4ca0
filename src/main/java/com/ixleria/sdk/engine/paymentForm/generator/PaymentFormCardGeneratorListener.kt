package com.ixleria.sdk.engine.paymentForm.generator

import com.ixleria.sdk.model.testCard.TestCard

import java.util.Date

interface PaymentFormCardGeneratorListener {

    fun autoFillPaymentForm(testCard: TestCard)

    fun autoFillBasicCardData(cardNumber: String, expirationDate: Date?, cardHolderName: String?)
}
