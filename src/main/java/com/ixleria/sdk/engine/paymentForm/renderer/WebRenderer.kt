package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.generator.WebViewCallback
import com.ixleria.sdk.util.CurrencyUtil

import org.json.JSONObject

import java.util.Locale

class WebRenderer(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private enum class Page { NONE, INSTRUCTION, REDIRECT, RECEIPT }

    private var page = Page.NONE
    private var callback: WebViewCallback? = null
    private var response = ""

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(this, "PaymentSdk")
    }

    fun process3DS(instruction: String, callback: WebViewCallback) {
        show(Page.INSTRUCTION, callback)
        loadUrl(JSONObject(instruction).getString("url"))
    }

    fun processRedirect(answer: String, callback: WebViewCallback) {
        show(Page.REDIRECT, callback)
        loadUrl(JSONObject(answer).getJSONObject("redirect").getString("url"))
    }

    fun processReceipt(response: String, callback: WebViewCallback) {
        show(Page.RECEIPT, callback)
        this.response = response
        val answer = JSONObject(response).getJSONObject("answer")
        val currency = answer.getString("currency")
        val amount = CurrencyUtil.formatCurrencyAmount(answer.getLong("amount"), currency, Locale.getDefault())
        val receipt = context.getString(
            R.string.payment_sdk_receipt,
            *listOf(answer.getString("orderStatus"), answer.optString("orderId"), "$amount $currency", answer.getString("transactionId"))
                .map { TextUtils.htmlEncode(it) }.toTypedArray()
        )
        loadDataWithBaseURL(null, "<html><body>$receipt</body></html>", "text/html", "UTF-8", null)
    }

    fun getResponse() = response

    fun isRedirectRunning() = page == Page.REDIRECT

    fun isReceiptDisplayed() = page == Page.RECEIPT

    /**
     * Called by the pages' JavaScript, off the main thread.
     */
    @JavascriptInterface
    fun onResult(value: String) {
        Handler(Looper.getMainLooper()).post {
            val answeredPage = page
            page = Page.NONE
            when (answeredPage) {
                Page.INSTRUCTION -> callback?.onInstructionResult(value)
                Page.REDIRECT -> callback?.onRedirectResult(value)
                else -> {}
            }
        }
    }

    private fun show(page: Page, callback: WebViewCallback) {
        this.page = page
        this.callback = callback
    }
}
