/*
 * Holds one test that calls openPayment and prints the dialog's header texts and shown fields. It
 * then asserts the header's four texts, that "Card number" is the only shown field, that both the
 * scan and floating action buttons are shown, and that the pay button is GONE.
 */
package com.ixleria.sdk.example

import android.view.View

import com.ixleria.sdk.PaymentTestBase
import com.ixleria.sdk.R
import com.ixleria.sdk.shownTexts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The README's example: the merchant app opens the payment dialog for SAMPLE_DNA and prints what
 * it shows.
 */
class MerchantExample : PaymentTestBase() {

    @Test
    fun opensTheCardForm() {
        openPayment()
        val header = dialog!!.binding.paymentSdkPaymentHeaderInclude.root.shownTexts()
        println("Payment dialog: $header, fields: ${shownFields()}")

        assertEquals(listOf("Back", "Order ORDER-1", "Shop", "19.90 EUR"), header)
        assertEquals(listOf("Card number"), shownFields())
        // The !! on findViewById makes a missing view throw a NullPointerException instead of
        // failing the assertion.
        assertTrue(listOf(R.id.payment_sdk_scan_button, R.id.floatingActionButton).all { dialog!!.binding.root.findViewById<View>(it)!!.isShown })
        assertEquals(View.GONE, dialog!!.payBtn.visibility)
    }
}
