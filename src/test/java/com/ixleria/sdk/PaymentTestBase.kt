/*
 * Shared fixtures and helpers for the payment tests: a JSON session that each test edits,
 * view-tree search helpers, and a base class that starts the merchant activity with a server
 * response and platform URL, then drives the SDK's dialog. The main looper only moves when idle
 * runs it, so the helpers call idle after each UI action. waitUntil also sleeps in real time, so
 * work off the main thread can progress.
 */
package com.ixleria.sdk

import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.engine.paymentForm.renderer.WebRenderer
import com.ixleria.sdk.example.MerchantActivity
import com.ixleria.sdk.platform.PaymentPlatformStandIn
import com.ixleria.sdk.view.PaymentDialogFragment

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu

import java.time.Duration

/**
 * Default session: one card category, order ORDER-1 for 1990 EUR (shown as 19.90), four form
 * fields and two test cards.
 */
const val SAMPLE_DNA = """{"mode":"TEST","apiRestVersion":"V4","jSessionId":"s1","shopName":"Shop","orderId":"ORDER-1",
 "amount":1990,"currency":"EUR","forceToken":false,
 "categories":[{"appId":"CARD","label":"Cards","brands":["VISA","MASTERCARD"]}],
 "fields":["pan","expiryDate","securityCode","doRegister"],
 "testCards":[{"label":"Accepted","brand":"VISA","pan":"4111111111111111","expiryDate":"12/30","securityCode":"123"},
  {"label":"Refused","brand":"MASTERCARD","pan":"5555555555554444","expiryDate":"12/30","securityCode":"123"}]}"""

/**
 * One saved token, as placed into the "tokens" array.
 */
const val TOKEN = """{"token":"tok_1","brand":"VISA","pan":"411111XXXXXX1111"}"""

/**
 * Walks the view tree depth-first, yielding each view before its children.
 */
fun View.descendants(): Sequence<View> = sequence {
    yield(this@descendants)
    if (this@descendants is ViewGroup) {
        for (index in 0 until childCount) yieldAll(getChildAt(index).descendants())
    }
}

/**
 * Text of every shown TextView in tree order; Buttons are included because they are TextViews.
 */
fun View.shownTexts() = descendants().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()

/**
 * Runs the SDK as the merchant app calls it, against the platform stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PaymentTestBase {

    // A new platform for each test instance; stopPlatform closes it after each test.
    protected val platform = PaymentPlatformStandIn()
    protected lateinit var controller: ActivityController<MerchantActivity>
    protected val activity get() = controller.get()!!
    // Null before the dialog opens and after it is dismissed.
    protected val dialog get() = activity.supportFragmentManager.findFragmentByTag(PaymentDialogFragment.TAG) as PaymentDialogFragment?
    protected val webRenderer get() = dialog!!.binding.webRenderer

    @After
    fun stopPlatform() = platform.close()

    // Each pair overwrites a top-level key; a null value removes that key from the JSONObject.
    protected fun dna(vararg changes: Pair<String, Any?>): JSONObject =
        JSONObject(SAMPLE_DNA).also { dna -> changes.forEach { (key, value) -> dna.put(key, value) } }

    protected fun openPayment(dna: JSONObject = dna(), serverUrl: String = platform.url) =
        openPayment(PaymentPlatformStandIn.serverResponse(dna), serverUrl)

    /**
     * Opens the merchant app and presses its Pay button.
     */
    protected fun openPayment(serverResponse: String, serverUrl: String = platform.url) {
        val intent = Intent().putExtra("serverResponse", serverResponse).putExtra("serverUrl", serverUrl)
        // setup creates, starts, resumes and shows the activity, so payButton can be clicked at
        // once.
        controller = Robolectric.buildActivity(MerchantActivity::class.java, intent).setup()
        activity.payButton.performClick()
        idle()
    }

    // Runs main-looper tasks due within duration, moving the paused clock forward by that much.
    protected fun idle(duration: Duration = Duration.ofMillis(500)) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    // Finds the input by its TextInputLayout hint and fails if no hint matches.
    protected fun input(hint: String): EditText =
        dialog!!.binding.root.descendants().filterIsInstance<TextInputLayout>().first { it.hint.toString() == hint }.editText!!

    protected fun shownFields() =
        dialog!!.binding.root.descendants().filterIsInstance<TextInputLayout>().filter { it.isShown }.map { it.hint.toString() }.toList()

    protected fun fillCard(pan: String, expiryDate: String = "12/30", securityCode: String = "123") {
        input("Card number").setText(pan)
        // The looper runs after the number, so the expiry and CVV fields can appear before they
        // are filled.
        idle()
        input("MM/YY").setText(expiryDate)
        input("CVV").setText(securityCode)
        idle()
    }

    /**
     * Presses the dialog's pay button, a second after any earlier press.
     */
    protected fun pay() {
        idle(Duration.ofSeconds(1))
        dialog!!.payBtn.performClick()
    }

    protected fun waitUntil(condition: () -> Boolean) {
        // Up to 300 rounds of 100 ms looper time plus a 10 ms real sleep, about 30 s of looper
        // time, before failing.
        repeat(300) {
            idle(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    protected fun openTestCards(): Menu {
        // Opens the test-card popup from the floating button and returns its menu.
        dialog!!.binding.root.findViewById<View>(R.id.floatingActionButton)!!.performClick()
        return ShadowPopupMenu.getLatestPopupMenu().menu
    }

    protected fun answerPage(value: String) {
        (shadowOf(webRenderer).getJavascriptInterface("PaymentSdk") as WebRenderer).onResult(value)
        idle()
    }
}
