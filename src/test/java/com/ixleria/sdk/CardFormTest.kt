/*
 * Robolectric tests of the card form inside the payment dialog. They check which fields appear as
 * the card number becomes valid, and when the pay button shows. They also cover filling the form
 * from test cards, camera scans and NFC, and keeping the form's state across activity recreation.
 * Each test opens the merchant activity through openPayment, so dialog always refers to the form
 * opened last.
 */
package com.ixleria.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import android.widget.CheckBox

import androidx.constraintlayout.widget.ConstraintLayout

import cards.pay.paycardsrecognizer.sdk.Card

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowPopupMenu

import java.net.ServerSocket

class CardFormTest : PaymentTestBase() {

    /**
     * True while the pay button is VISIBLE, even if that button is disabled.
     */
    private val payButtonShown get() = dialog!!.payBtn.visibility == View.VISIBLE

    /**
     * Text of the number, expiry and CVV inputs, in that order, found by their hints.
     */
    private fun cardValues() = listOf("Card number", "MM/YY", "CVV").map { input(it).text.toString() }

    /**
     * Sets the number, then runs the looper so the form can react before the assertions.
     */
    private fun typePan(pan: String) {
        input("Card number").setText(pan)
        idle()
    }

    @Test
    fun validPanShowsTheFullFormAndValidFieldsThePayButton() {
        openPayment()
        // A number that fails the Luhn check keeps the form down to the number field alone.
        typePan("4111 1111 1111 1112")
        assertEquals(listOf("Card number"), shownFields())

        typePan("4111 1111 1111 1111")
        assertEquals(listOf("Card number", "MM/YY", "CVV"), shownFields())
        // single fails if the full form shows no checkbox, or more than one.
        assertTrue(dialog!!.binding.root.descendants().filterIsInstance<CheckBox>().single().isShown)
        assertFalse(payButtonShown)

        fillCard("4111111111111111")
        assertTrue(payButtonShown)
        // A two-digit CVV is invalid, so the button hides; three digits bring it back.
        input("CVV").setText("12")
        assertFalse(payButtonShown)
        input("CVV").setText("123")
        assertTrue(payButtonShown)

        // Making the number invalid again collapses the form and hides the button, even with
        // expiry and CVV filled.
        typePan("4111111111111112")
        assertEquals(listOf("Card number"), shownFields())
        assertFalse(payButtonShown)

        // With fields limited to pan and one other field, only that other input joins the number.
        for (field in listOf("expiryDate", "securityCode")) {
            openPayment(dna("fields" to JSONArray(listOf("pan", field))))
            typePan("4111111111111111")
            assertEquals(listOf("Card number", if (field == "expiryDate") "MM/YY" else "CVV"), shownFields())
        }
    }

    @Test
    fun testCardFillsTheForm() {
        openPayment()
        val popupMenu = openTestCards()
        // Menu items read label then number, in the order the test cards appear in SAMPLE_DNA.
        assertEquals(listOf("Accepted 4111111111111111", "Refused 5555555555554444"), (0 until popupMenu.size()).map { popupMenu.getItem(it).title.toString() })
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(popupMenu.getItem(0))
        idle()
        assertEquals(listOf("4111111111111111", "12/30", "123"), cardValues())
        assertTrue(payButtonShown)
    }

    @Test
    fun rotationKeepsTypedValuesTheRunningPaymentAndTheError() {
        // A bound socket that never answers keeps the payment request pending while the activity
        // is recreated.
        ServerSocket(0).use { silentPlatform ->
            openPayment(serverUrl = "http://127.0.0.1:${silentPlatform.localPort}/")
            fillCard("4000000000000002")
            pay()
            controller.recreate()
            idle()
            // After recreation, the loading text and a non-cancelable dialog show that the payment
            // is still running.
            assertEquals("Payment of order ORDER-1 (19.90 EUR) in progress…", dialog!!.binding.loadingText.text.toString())
            assertTrue(dialog!!.binding.loadingPanel.isShown && !shadowOf(dialog!!.dialog!!).isCancelable)
        }
        // Once use has closed the socket, the request fails; the generic error must show and the
        // loading panel must hide.
        waitUntil { dialog!!.isErrorStatusMessageVisible() && !dialog!!.binding.loadingPanel.isShown }

        // A second recreation must keep the typed values and the error message.
        controller.recreate()
        idle()
        assertEquals(listOf("4000000000000002", "12/30", "123"), cardValues())
        assertTrue(dialog!!.isErrorStatusMessageVisible())
        assertEquals("An error occurred.\nPlease try again.", dialog!!.getErrorStatusMessage())
    }

    @Test
    fun scannedCardFillsPanAndExpiry() {
        openPayment()
        // Clicks the scan button and returns the intent the activity started for a result.
        fun scan(): Intent {
            dialog!!.binding.root.findViewById<View>(R.id.payment_sdk_scan_button)!!.performClick()
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        // The scan intent carries the order title, shop name and formatted amount as extras.
        assertEquals(listOf("Order ORDER-1", "Shop", "19.90 EUR"), scan().run { listOf("orderTitle", "shopName", "amount").map { getStringExtra(it) } })

        fun scanResult(resultCode: Int, expirationDate: String) {
            val card = Card("4111111111111111", "JOHN DOE", expirationDate)
            // Hands the card back to the activity as if the scan screen had finished with
            // resultCode.
            shadowOf(activity).receiveResult(scan(), resultCode, Intent().putExtra("RESULT_PAYCARDS_CARD", card))
            idle()
        }
        // Neither a cancelled scan nor an unreadable expiry fills the number.
        scanResult(Activity.RESULT_CANCELED, "12/30")
        scanResult(Activity.RESULT_OK, "soon")
        assertEquals("", input("Card number").text.toString())

        scanResult(Activity.RESULT_OK, "12/30")
        // A scan fills only the number and expiry; the CVV stays empty.
        assertEquals(listOf("4111111111111111", "12/30", ""), cardValues())
        assertEquals(listOf("Card number", "MM/YY", "CVV"), shownFields())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun nfcButtonFollowsTheHardwareAndOpensTheOverlay() {
        openPayment()
        val panLayout = dialog!!.binding.root.findViewById<ConstraintLayout>(R.id.payment_sdk_pan_main_layout)!!
        // Without NFC hardware the button is hidden, and the last child of the number row ends at
        // the scan button.
        assertFalse(panLayout.findViewById<View>(R.id.payment_sdk_nfc_button)!!.isShown)
        val panParams = panLayout.getChildAt(panLayout.childCount - 1).layoutParams as ConstraintLayout.LayoutParams
        assertEquals(R.id.payment_sdk_scan_button, panParams.endToStart)

        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val nfcAdapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        // The payment is opened again after declaring NFC hardware, so the new form sees it.
        openPayment()
        val nfcButton = dialog!!.binding.root.findViewById<View>(R.id.payment_sdk_nfc_button)!!
        val overlay = dialog!!.binding.nfcLayout
        assertTrue(nfcButton.isShown)

        nfcAdapter.setEnabled(false)
        // With NFC off, the overlay asks for NFC to be activated, and tapping the overlay closes
        // it.
        nfcButton.performClick()
        assertEquals("Please activate NFC in the settings", overlay.nfclayouttext.text.toString())
        overlay.nfcLinearLayout.performClick()
        assertFalse(overlay.nfcLinearLayout.isShown)

        nfcAdapter.setEnabled(true)
        // With NFC on, the overlay asks for a tap and the adapter enters reader mode; back then
        // closes the overlay.
        nfcButton.performClick()
        assertEquals("Tap your card on the back of the device", overlay.nfclayouttext.text.toString())
        assertTrue(overlay.nfcLinearLayout.isShown && nfcAdapter.isInReaderMode)
        dialog!!.dialog!!.onBackPressed()
        assertFalse(overlay.nfcLinearLayout.isShown)
    }
}
