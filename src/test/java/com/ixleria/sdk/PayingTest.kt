/*
 * Robolectric tests of paying through the dialog against the test platform, whose answer depends
 * on the card number. They cover an accepted payment with its receipt, refusals and connection
 * errors, and the 3DS and currency-choice pages answered through the web view's JavaScript
 * interface. They also cover payment with a saved token and card registration. Each successful
 * payment ends by closing the receipt and reading the answer JSON the merchant activity received.
 */
package com.ixleria.sdk

import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixleria.sdk.view.PaymentSelectorFragment

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PayingTest : PaymentTestBase() {

    private val loadingPanelShown get() = dialog!!.binding.loadingPanel.isShown

    /**
     * Polls until the loading panel hides or a web page shows, which covers both errors and pages.
     */
    private fun payAndWaitForAnswer() {
        pay()
        waitUntil { !loadingPanelShown || dialog!!.binding.webViewLayout.isShown }
    }

    /**
     * HTML last handed to the web renderer through loadDataWithBaseURL.
     */
    private fun receipt() = shadowOf(webRenderer).lastLoadDataWithBaseURL.data

    /**
     * Waits for the receipt, closes the dialog with back, and returns the answer object passed to
     * the merchant activity.
     */
    private fun closeReceipt(): JSONObject {
        waitUntil { webRenderer.isReceiptDisplayed() && dialog!!.binding.webViewLayout.isShown }
        dialog!!.dialog!!.onBackPressed()
        idle()
        assertNull(dialog)
        return JSONObject(activity.outcome.text.toString()).getJSONObject("answer")
    }

    @Test
    fun acceptedCardShowsTheReceiptThenReportsSuccess() {
        openPayment()
        fillCard("4111111111111111")
        // 1990 minor units of EUR read as 19.90 EUR on the button.
        assertEquals("Pay 19.90 EUR", dialog!!.payBtn.text.toString())
        pay()
        assertEquals("Payment of order ORDER-1 (19.90 EUR) in progress…", dialog!!.binding.loadingText.text.toString())
        assertTrue(loadingPanelShown)
        waitUntil { webRenderer.isReceiptDisplayed() }
        assertFalse(loadingPanelShown)
        assertTrue(listOf("PAID", "Order ORDER-1", "19.90 EUR").all { it in receipt() })
        // The last request to the platform must include the device's screen width.
        assertTrue(platform.requests.last().getJSONObject("device").has("screenWidth"))

        assertEquals("PAID", closeReceipt().getString("orderStatus"))
    }

    @Test
    fun errorsShowTheirMessageUntilAPaymentGoesThrough() {
        openPayment()
        fillCard("4000000000000002")
        payAndWaitForAnswer()
        assertEquals("The payment was refused (CARD_REFUSED)\nPlease try again.", dialog!!.getErrorStatusMessage())
        // The refusal text must actually be on screen in the error color, not just set.
        val errorText = dialog!!.binding.root.descendants().first { it is TextView && it.text.startsWith("The payment was refused") } as TextView
        assertTrue(errorText.isShown)
        assertEquals(ContextCompat.getColor(activity, R.color.payment_sdk_statusMessage_error_text_color), errorText.currentTextColor)

        // Once an error was seen, the pay button stays and is only disabled.
        input("CVV").setText("1")
        assertTrue(dialog!!.payBtn.isShown && !dialog!!.payBtn.isEnabled)
        input("CVV").setText("123")

        // The next number gets ISSUER_UNAVAILABLE; after that, the accepted card pays and the
        // error goes away.
        input("Card number").setText("4000000000000036")
        payAndWaitForAnswer()
        assertEquals("Issuer unavailable (ISSUER_UNAVAILABLE)\nPlease try again.", dialog!!.getErrorStatusMessage())

        input("Card number").setText("4111111111111111")
        payAndWaitForAnswer()
        assertFalse(dialog!!.isErrorStatusMessageVisible())
        assertEquals("PAID", closeReceipt().getString("orderStatus"))

        // With the platform closed, the request fails and the generic error shows.
        platform.close()
        openPayment()
        fillCard("4111111111111111")
        payAndWaitForAnswer()
        assertEquals("An error occurred.\nPlease try again.", dialog!!.getErrorStatusMessage())
    }

    @Test
    fun threeDSecurePageDecidesThePayment() {
        openPayment()
        fillCard("4000000000000010")
        payAndWaitForAnswer()
        // This card leads to the 3DS page served from the platform's url.
        assertEquals(platform.url + "3ds", shadowOf(webRenderer).lastLoadedUrl)
        // Answering N fails authentication and hides the web view; the next attempt answers Y,
        // which pays and is sent as instructionResult.
        answerPage("N")
        waitUntil { dialog!!.isErrorStatusMessageVisible() }
        assertEquals("The card holder authentication failed (AUTHENTICATION_FAILED)\nPlease try again.", dialog!!.getErrorStatusMessage())
        assertFalse(dialog!!.binding.webViewLayout.isShown)

        payAndWaitForAnswer()
        answerPage("Y")
        assertEquals("PAID", closeReceipt().getString("orderStatus"))
        assertEquals("Y", platform.requests.last().getString("instructionResult"))
    }

    @Test
    fun currencyChoicePaysInTheChosenCurrency() {
        openPayment()
        fillCard("4000000000000028")
        payAndWaitForAnswer()
        // This card leads to the currency-choice page; back leaves neither the web view nor the
        // loading panel showing.
        assertEquals(platform.url + "dcc", shadowOf(webRenderer).lastLoadedUrl)
        dialog!!.dialog!!.onBackPressed()
        idle()
        assertFalse(dialog!!.binding.webViewLayout.isShown || loadingPanelShown)

        payAndWaitForAnswer()
        // Choosing USD makes the receipt show 21.89 USD, and the answer carries that currency.
        answerPage("USD")
        waitUntil { webRenderer.isReceiptDisplayed() }
        assertTrue("21.89 USD" in receipt())
        assertEquals("USD", closeReceipt().getString("currency"))
    }

    @Test
    fun tokenFromTheSelectorPaysWithItsCvvAndClosesTheSelector() {
        openPayment(dna("tokens" to JSONArray("[$TOKEN]")))
        val selector = activity.supportFragmentManager.fragments.filterIsInstance<PaymentSelectorFragment>().single()
        selector.requireView().descendants().first { it is TextView && it.text == "VISA 411111XXXXXX1111" }.performClick()
        idle()
        // A token form starts without a pay button; only the CVV needs typing.
        assertFalse(dialog!!.payBtn.isShown)
        input("CVV").setText("123")
        payAndWaitForAnswer()
        // The request sends the chosen token's id.
        assertEquals("tok_1", platform.requests.last().getString("paymentMethodToken"))

        assertEquals("PAID", closeReceipt().getString("orderStatus"))
        // Finishing the payment removes the selector as well as the dialog.
        assertFalse(selector.isAdded)
    }

    @Test
    fun registrationAndSavedCardsReturnAToken() {
        // A zero amount gives the registration loading text, a REGISTERED status and a token in
        // the answer.
        openPayment(dna("amount" to 0))
        fillCard("4111111111111111")
        pay()
        assertEquals("Registration in progress…", dialog!!.binding.loadingText.text.toString())
        val answer = closeReceipt()
        assertEquals("REGISTERED", answer.getString("orderStatus"))
        assertTrue(answer.has("paymentMethodToken"))

        openPayment()
        fillCard("4111111111111111")
        // Ticking the form's only checkbox during a payment also returns a token.
        dialog!!.binding.root.descendants().filterIsInstance<CheckBox>().single().isChecked = true
        payAndWaitForAnswer()
        assertTrue(closeReceipt().has("paymentMethodToken"))
    }
}
