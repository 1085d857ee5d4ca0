/*
 * Robolectric tests of how the SDK routes a payment. They cover header and button text for an
 * order versus a registration, and bad server responses reported to the merchant activity without
 * any dialog. They also check that the selector appears for several categories or tokens, that
 * forceToken skips it, and that cancelling goes through the quit dialog. Results are read from the
 * merchant activity's outcome text.
 */
package com.ixleria.sdk

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button

import com.ixleria.sdk.view.PaymentSelectorFragment

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class EngineHandlerTest : PaymentTestBase() {

    /**
     * Two categories and one saved token, which makes the selector appear instead of the form.
     */
    private val twoCategoriesAndToken = dna(
        "categories" to JSONArray(
            """[{"appId":"CARD","label":"Cards","brands":["VISA","MASTERCARD"]},
            {"appId":"CARD","label":"Mastercard only","brands":["MASTERCARD"]}]"""
        ),
        "tokens" to JSONArray("[$TOKEN]")
    )

    /**
     * The last selector fragment added, or null when there is none.
     */
    private val selector get() = activity.supportFragmentManager.fragments.filterIsInstance<PaymentSelectorFragment>().lastOrNull()

    private fun choose(label: String) {
        // Clicks the first Button whose text equals label, then runs the looper.
        selector!!.requireView().descendants().first { it is Button && it.text == label }.performClick()
        idle()
    }

    private fun answerQuitDialog(which: Int) {
        val quitDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The quit dialog must not be cancelable, so only its buttons can answer it.
        assertFalse(shadowOf(quitDialog).isCancelable)
        quitDialog.getButton(which).performClick()
        idle()
    }

    @Test
    fun headerTitleFollowsOrderAndRegistration() {
        // With no orderId the header reads Payment; a zero amount also turns it into a
        // registration with a Register button.
        openPayment(dna("orderId" to null))
        assertEquals("Payment", dialog!!.binding.paymentSdkPaymentHeaderInclude.orderTextView.text.toString())

        openPayment(dna("orderId" to null, "amount" to 0))
        assertEquals("Card registration", dialog!!.binding.paymentSdkPaymentHeaderInclude.orderTextView.text.toString())
        assertEquals("Register", dialog!!.payBtn.text.toString())
    }

    @Test
    fun badServerResponsesAreReportedWithoutDialog() {
        val notBase64 = JSONObject().put("answer", JSONObject().put("formToken", "%%%")).toString()
        // A non-JSON body, an answer without formToken and a formToken that is not base64 are all
        // reported as INVALID_FORM_TOKEN.
        for (serverResponse in listOf("not json", """{"status":"SUCCESS","answer":{}}""", notBase64)) {
            openPayment(serverResponse)
            assertEquals("INVALID_FORM_TOKEN", activity.outcome.text.toString())
            assertNull(dialog)
        }
        // A readable session with no categories is reported as UNEXPECTED_ERROR.
        openPayment(dna("categories" to JSONArray()))
        assertEquals("UNEXPECTED_ERROR", activity.outcome.text.toString())
        assertNull(dialog)
    }

    @Test
    fun selectorOpensTheChosenCategoryOrToken() {
        openPayment(twoCategoriesAndToken)
        assertNull(dialog)
        // Buttons appear in this order: each category, then each token as brand and number, then
        // Cancel.
        assertEquals(listOf("Cards", "Mastercard only", "VISA 411111XXXXXX1111", "Cancel"), selector!!.requireView().shownTexts())

        choose("Mastercard only")
        // The narrower category limits the test cards to the one matching its brand.
        val popupMenu = openTestCards()
        assertEquals(listOf("Refused 5555555555554444"), (0 until popupMenu.size()).map { popupMenu.getItem(it).title.toString() })

        // Back on a form opened from the selector goes back to the selector.
        dialog!!.dialog!!.onBackPressed()
        idle()
        assertNull(dialog)
        choose("VISA 411111XXXXXX1111")
        assertTrue("VISA 411111XXXXXX1111" in dialog!!.binding.root.shownTexts())
    }

    @Test
    fun forcedTokenSkipsTheSelector() {
        // forceToken opens the form on the token directly, with no selector.
        openPayment(twoCategoriesAndToken.put("forceToken", true))
        assertNull(selector)
        assertTrue("VISA 411111XXXXXX1111" in dialog!!.binding.root.shownTexts())
    }

    @Test
    fun cancellingEndsThePaymentOrAsksToQuitTheSelector() {
        openPayment()
        // Back on a form that opened directly, with no selector, ends the payment as
        // PAYMENT_CANCELLED.
        dialog!!.dialog!!.onBackPressed()
        idle()
        assertEquals("PAYMENT_CANCELLED", activity.outcome.text.toString())
        assertNull(dialog)

        openPayment(twoCategoriesAndToken)
        choose("Cancel")
        // Answering no keeps the selector and reports nothing. Back on the selector then asks
        // again, and yes cancels the payment.
        answerQuitDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(selector!!.isVisible)
        assertEquals("", activity.outcome.text.toString())
        selector!!.dialog!!.onBackPressed()
        idle()
        answerQuitDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("PAYMENT_CANCELLED", activity.outcome.text.toString())
    }

    @Test
    fun recreatedSelectorOpensTheQuitDialogOnTheNewActivity() {
        openPayment(twoCategoriesAndToken)
        // After recreation, Cancel on the retained selector must add the quit dialog to the new
        // activity's fragment manager.
        controller.recreate()
        idle()
        choose("Cancel")
        assertTrue(activity.supportFragmentManager.findFragmentByTag("QuitPaymentDialog")!!.isAdded)
    }
}
