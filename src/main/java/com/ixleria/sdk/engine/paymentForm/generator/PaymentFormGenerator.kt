package com.ixleria.sdk.engine.paymentForm.generator

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.ixleria.sdk.R
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.engine.paymentForm.renderer.CVVLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.enum_.ProcessPaymentStatus
import com.ixleria.sdk.view.PaymentDialogFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

abstract class PaymentFormGenerator(
    protected val dna: DNA,
    private val lyraHandler: LyraHandler,
    private val vadConfig: VADConfig,
    supportFragmentManager: FragmentManager,
    private val engineHandlerListener: EngineHandlerListener,
    displayTestButton: Boolean,
) : PaymentFormGeneratorListener, WebViewCallback {

    protected val paymentDialogFragment = PaymentDialogFragment()
    protected val fieldRendererList = mutableListOf<AbstractRenderer>()
    protected var cvvLayoutRenderer: CVVLayoutRenderer? = null
    private var deviceInformation = JSONObject()
    private var atLeastOneProcessPaymentErrorReached = false

    init {
        paymentDialogFragment.dna = dna
        paymentDialogFragment.paymentFormGeneratorListener = this
        paymentDialogFragment.displayTestButton = displayTestButton
        paymentDialogFragment.show(supportFragmentManager, PaymentDialogFragment.TAG)
    }

    protected abstract fun buildRenderers(context: Context)

    protected open fun addRequestParameters(request: JSONObject) {}

    protected fun addRenderer(renderer: AbstractRenderer) {
        renderer.onValueChangedListener = { onFieldChanged() }
        fieldRendererList.add(renderer)
    }

    override fun onDialogShowed() {
        // The dialog's views are new, on the first show as after a rotation: no full form is in them.
        paymentDialogFragment.isFullFormDisplayed = false
        fieldRendererList.clear()
        cvvLayoutRenderer = null
        buildRenderers(paymentDialogFragment.fragmentContext)
        if (!dna.isRegister()) {
            paymentDialogFragment.changePayButtonLabel(
                paymentDialogFragment.getString(
                    R.string.payment_sdk_pay_btn_text,
                    paymentDialogFragment.binding.paymentSdkPaymentHeaderInclude.currencyTextView.text
                )
            )
        }
        onFieldChanged()
    }

    private fun onFieldChanged() {
        val wasFullFormDisplayed = paymentDialogFragment.isFullFormDisplayed
        fieldRendererList.find { it is PanRenderer }?.isValid()?.let { panValid ->
            if (panValid != wasFullFormDisplayed) {
                paymentDialogFragment.handleFullForm(panValid, fieldRendererList = fieldRendererList, cvvLayoutRenderer = cvvLayoutRenderer)
            }
        }
        // A PAN that stops being valid hides the full form, and the pay button with it.
        paymentDialogFragment.handlePayButton(
            wasFullFormDisplayed || paymentDialogFragment.isFullFormDisplayed,
            fieldRendererList.all { it.isValid() },
            atLeastOneProcessPaymentErrorReached
        )
    }

    override fun onFragmentResumed() {
        EventBus.getDefault().register(this)
    }

    override fun onFragmentPaused() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onProcessPaymentEvent(event: ProcessPaymentEvent) {
        paymentDialogFragment.onProcessPaymentStatusChanged(event.processPaymentStatus)
    }

    override fun saveState(bundle: Bundle) {
        fieldRendererList.forEach { bundle.putString(it.getField().name, it.getValue()) }
        if (paymentDialogFragment.isErrorStatusMessageVisible()) {
            bundle.putString("paymentSdkErrorStatusMessage", paymentDialogFragment.getErrorStatusMessage())
        }
    }

    override fun restoreState(bundle: Bundle) {
        fieldRendererList.forEach { renderer -> bundle.getString(renderer.getField().name)?.let { renderer.setValue(it) } }
        bundle.getString("paymentSdkErrorStatusMessage")?.let {
            paymentDialogFragment.setErrorStatusMessage(
                it,
                ContextCompat.getColor(paymentDialogFragment.fragmentContext, R.color.payment_sdk_statusMessage_error_text_color)
            )
            paymentDialogFragment.setErrorStatusMessageVisible(true)
            paymentDialogFragment.showPayButton()
        }
    }

    override fun onDeviceInformation(json: JSONObject) {
        deviceInformation = json
    }

    override fun onExecutePayment() {
        if (paymentDialogFragment.isErrorStatusMessageVisible()) {
            paymentDialogFragment.hideErrorStatusLayoutWithAnimation { sendPayment() }
        } else {
            sendPayment()
        }
    }

    override fun onInstructionResult(result: String) = answerPage("instructionResult", result)

    override fun onRedirectResult(result: String) = answerPage("dccCurrency", result)

    private fun answerPage(key: String, value: String) {
        paymentDialogFragment.setWebViewVisibility(false)
        sendPayment(key to value)
    }

    private fun sendPayment(pageAnswer: Pair<String, String>? = null) {
        EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.START))
        val request = JSONObject()
            .put("formToken", vadConfig.formToken)
            .put("device", deviceInformation)
        fieldRendererList.forEach { request.put(it.getField().name, it.getValue()) }
        addRequestParameters(request)
        pageAnswer?.let { request.put(it.first, it.second) }
        val mainHandler = Handler(Looper.getMainLooper())
        thread {
            val response = runCatching { post(request.toString()) }.getOrNull()
            mainHandler.post { onPaymentResponse(response) }
        }
    }

    private fun post(request: String): String {
        val url = vadConfig.options["serverUrl"].toString() +
            EngineHandler.baseUrl.replace("###API_VERSION###", vadConfig.apiRestVersion) +
            EngineHandler.processPaymentWith3dsEndpoint
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(vadConfig.publicKey.toByteArray(), Base64.NO_WRAP))
        connection.setRequestProperty("Cookie", "JSESSIONID=${vadConfig.jSessionId}")
        connection.outputStream.use { it.write(request.toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    private fun onPaymentResponse(response: String?) {
        val json = response?.let { runCatching { JSONObject(it) }.getOrNull() }
        val answer = json?.optJSONObject("answer")
        if (json == null || answer == null) {
            showError("", "")
            return
        }
        when {
            json.optString("status") == "ERROR" -> showError(answer.optString("errorMessage"), answer.optString("errorCode"))
            answer.has("instruction") -> {
                paymentDialogFragment.setWebViewVisibility(true)
                paymentDialogFragment.load3DS(answer.getJSONObject("instruction").toString())
            }
            answer.has("redirect") -> {
                paymentDialogFragment.setWebViewVisibility(true)
                paymentDialogFragment.loadRedirect(answer.toString())
            }
            else -> {
                EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.STOP))
                paymentDialogFragment.setWebViewVisibility(true)
                paymentDialogFragment.loadReceipt(response!!)
            }
        }
    }

    private fun showError(errorMessage: String, errorCode: String) {
        atLeastOneProcessPaymentErrorReached = true
        paymentDialogFragment.setWebViewVisibility(false)
        paymentDialogFragment.displayErrorStatusMessage(errorMessage, errorCode, vadConfig.mode)
        paymentDialogFragment.displayErrorStatusLayout()
    }

    override fun onDccChoiceCancel() {
        paymentDialogFragment.setWebViewVisibility(false)
        EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.STOP))
    }

    override fun onReceiptClosed(response: String) {
        lyraHandler.onSuccess(response)
        paymentDialogFragment.dismissDialog()
        engineHandlerListener.onPaymentFinish()
    }

    override fun onPaymentCancelSelected() {
        engineHandlerListener.onPaymentCanceled()
    }

    override fun afterCardDataFilled() {
        // A scan or an NFC read gives no security code: it is what the user types next.
        cvvLayoutRenderer?.fieldRenderer?.getView()?.let { view -> view.post { view.requestFocus() } }
    }
}
