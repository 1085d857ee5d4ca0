/*
 * Hosts a full-screen payment dialog that builds the card form, shows the loading, error, NFC and
 * web overlays, and passes user actions to a PaymentFormGeneratorListener. The listener and dna
 * must be assigned before the view is created, because onViewCreated reads them to fill the
 * header, build the pay button and root layout, and then call onDialogShowed. After that the
 * listener drives the form through handleFullForm, handlePayButton, displayPanRenderer and
 * onProcessPaymentStatusChanged, and it receives pay, cancel, back and card-scan events. The
 * fragment is retained, so fields such as processPaymentInProgress outlive the views, while the
 * binding is rebuilt each time.
 */
package com.ixleria.sdk.view

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment

import cards.pay.paycardsrecognizer.sdk.Card
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.databinding.PaymentSdkPaymentDialogBinding
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormCardGeneratorListener
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGeneratorListener
import com.ixleria.sdk.engine.paymentForm.generator.WebViewCallback
import com.ixleria.sdk.engine.paymentForm.renderer.BooleanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.TestCardListener
import com.ixleria.sdk.engine.paymentForm.renderer.core.TestCardPopup
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.enum_.PaymentMode
import com.ixleria.sdk.model.enum_.ProcessPaymentStatus
import com.ixleria.sdk.model.testCard.TestCard
import com.ixleria.sdk.util.CurrencyUtil
import com.ixleria.sdk.util.DNAUtil
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.setSafeOnClickListener

import io.sentry.SentryLevel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
@Suppress("DialogFragmentCallbacksDetector")
open class PaymentDialogFragment : DialogFragment(), FragmentCallback {

    companion object {
        const val TAG = "PaymentDialogFragment"
        /**
         * Request code that openScanActivity sends and onActivityResult matches to recognise the
         * card-scanner result.
         */
        const val REQUEST_CODE_SCAN_CARD = 1
    }

    /**
     * Non-null only from onCreateView until onDestroyView, so the binding getter throws if views
     * are touched outside that window.
     */
    private var _binding: PaymentSdkPaymentDialogBinding? = null
    /**
     * Activity context wrapped in the SDK theme in onCreateView; every view built in code is
     * inflated from it so it picks up the theme.
     */
    internal lateinit var fragmentContext: Context

    internal lateinit var paymentFormGeneratorListener: PaymentFormGeneratorListener
    internal lateinit var rootPaymentLayout: ViewGroup
    internal lateinit var paymentFormLayout: ViewGroup
    internal lateinit var dna: DNA
    internal lateinit var payBtn: Button
    /**
     * Stays null until displayPanRenderer runs, which makes the scan and NFC visibility setters do
     * nothing before then.
     */
    private var panLayoutRenderer: PanLayoutRenderer? = null
    private lateinit var errorStatusMessage: ViewGroup
    private lateinit var registrationLayout: ViewGroup
    /**
     * Read once when the test-card layout is built; when false the button is created but hidden.
     */
    internal var displayTestButton: Boolean = false
    internal var isFullFormDisplayed: Boolean = false
    /**
     * True while the loading panel is shown; it gates repeated START events and survives view
     * recreation because the fragment is retained.
     */
    private var processPaymentInProgress = false

    val binding get() = _binding!!

    /**
     * The subclass hook afterInit runs here, during construction, before onCreate.
     */
    init {
        afterInit()
    }

    private val loadingStatusTextView
        get() = binding
            .loadingPanel
            .findViewById<TextView>(R.id.loadingText)

    private fun setLoadingStatusMessage(text: String) {
        this.loadingStatusTextView.text = text
    }

    /**
     * A blank message is replaced by the generic error text plus the retry text, so
     * calculateStatusMessage can return an empty string and the panel still shows something. The
     * colour is applied only when given; otherwise the previous colour stays.
     */
    internal fun setErrorStatusMessage(errorStatusMessageString: String, textColor: Int? = null) {
        val errorStatusMessage = errorStatusMessageString.ifBlank {
            getString(R.string.payment_sdk_generalErrorMsgText)  + "\n" + getString(R.string.payment_sdk_please_try_again)
        }
        this.errorStatusMessage
            .findViewById<TextView>(R.id.loadingText)
            .text = errorStatusMessage
        textColor?.let {
            this.errorStatusMessage
                .findViewById<TextView>(R.id.loadingText)
                .setTextColor(it)
        }
    }

    internal fun getErrorStatusMessage(): String {
        return this.errorStatusMessage
            .findViewById<TextView>(R.id.loadingText)
            .text
            .toString()
    }

    /**
     * Retaining the instance keeps dna, the listener and the progress flag across configuration
     * changes while the views are recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.PaymentSdkFullScreenDialogStyle)
        retainInstance = true
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses are routed in priority order: cancel a running redirect, close a visible
        // receipt, hide the NFC overlay, and only otherwise use the default cancel. The default
        // cancel does nothing while displayLoadingPanel has made the dialog non-cancelable.
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                if (binding.webViewLayout.isVisible && isRedirectRunning()) {
                    paymentFormGeneratorListener.onDccChoiceCancel()
                } else if (binding.webViewLayout.isVisible && isReceiptDisplayed()) {
                    paymentFormGeneratorListener.onReceiptClosed(binding.webRenderer.getResponse())
                } else if (isNfcLayoutDisplayed()) {
                    binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from reporting a dismissal while
        // its view is only being torn down for recreation.
        if (dialog != null && retainInstance) {
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()

        _binding = null
    }

    override fun onDetach() {
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        super.onDetach()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // A themeResId of -1 means no theme was supplied, so the SDK default style is used.
        val themeResId = if (EngineHandler.themeResId != -1) EngineHandler.themeResId else R.style.PaymentSdkTheme
        fragmentContext = ContextThemeWrapper(activity, themeResId)
        // Cloning the inflater in the themed context makes the inflated binding use the chosen
        // theme instead of the activity's.
        _binding = PaymentSdkPaymentDialogBinding.inflate(inflater.cloneInContext(fragmentContext), container, false)
        return binding.root
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val window = dialog!!.window
        val params = window?.attributes
        params?.windowAnimations = R.style.PaymentSdkPaymentDialogAnimations

        // FLAG_SECURE keeps the window out of screenshots and screen recording in every sdkMode
        // except "dev".
        if (Lyra.sdkMode != "dev") {
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        // views creation
        showHeaderFields()
        // createPayBtn must run before generateLayout, which adds payBtn to the root layout.
        createPayBtn()
        generateLayout()
        binding.formLayoutScrollView.addView(rootPaymentLayout)

        // processPaymentInProgress survives view recreation, so a payment still running shows its
        // panel again on the new views, before the generator is back on EventBus.
        if (processPaymentInProgress) {
            // The flag is cleared first because START is ignored while it is true; onViewCreated
            // runs on the UI thread, so the START handler runs immediately and sets the flag
            // again.
            processPaymentInProgress = false
            onProcessPaymentStatusChanged(ProcessPaymentStatus.START)
        }

        afterActivityCreated()

        // State is restored only after onDialogShowed, so the listener restores into a form it has
        // already set up.
        savedInstanceState?.let {
            paymentFormGeneratorListener.restoreState(savedInstanceState)
        }

        // A tap anywhere on the NFC overlay dismisses it.
        binding.nfcLayout.nfcLinearLayout.setOnClickListener {
            binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
        }
    }

    internal fun setScanButtonVisibility(visible: Boolean) {
        // Posted to the main looper so any thread can call it; the constraint update follows the
        // visibility change so the layout matches the new set of buttons.
        Handler(Looper.getMainLooper()).post {
            panLayoutRenderer?.setScanChoiceLayoutVisibility(visible)
            panLayoutRenderer?.updateScanNfcLayoutConstraint()
        }
    }

    internal fun setNfcButtonVisibility(visible: Boolean) {
        Handler(Looper.getMainLooper()).post {
            panLayoutRenderer?.setNfcChoiceLayoutVisibility(visible)
            panLayoutRenderer?.updateScanNfcLayoutConstraint()
        }
    }

    internal open fun afterActivityCreated() {
        paymentFormGeneratorListener.onDialogShowed()
    }

    /**
     * The registration container starts hidden and empty; handleFullForm later puts the doRegister
     * field in it and shows it.
     */
    private fun buildRegistrationLayout(context: Context): LinearLayout {
        val inflater = LayoutInflater.from(context)
        registrationLayout = inflater.inflate(R.layout.payment_sdk_registration_layout, null) as LinearLayout
        registrationLayout.visibility = View.GONE
        return registrationLayout as LinearLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        paymentFormGeneratorListener.saveState(outState)
    }

    /**
     * Clears every form child except the PAN layout and plain TextViews. Nested LinearLayouts are
     * emptied first, except TextInputLayout (itself a LinearLayout), so their renderer views lose
     * their parent and can be added again; Android rejects adding a view that still has a parent.
     * With animation each child fades out over 300 ms and is removed at the end.
     */
    private fun removeAllRenderer(durationEnabled: Boolean) {
        fun removeView(childView: View) {
            if (childView is LinearLayout) {
                if (childView !is TextInputLayout) {
                    childView.removeAllViews()
                }
            }
            paymentFormLayout.removeView(childView)
        }

        // Children are collected before removal because removing while iterating by index would
        // shift the remaining indexes and skip views.
        val viewList = mutableListOf<View>()
        for (index in 0 until paymentFormLayout.childCount) {
            val childView = paymentFormLayout.getChildAt(index)
            if (childView.id != R.id.payment_sdk_pan_main_layout && childView !is TextView) {
                viewList.add(childView)
            }
        }
        viewList.forEach { childView ->
            if (durationEnabled) {
                childView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        removeView(childView)
                    }
            } else {
                removeView(childView)
            }
        }
    }

    /**
     * When isFull is true it rebuilds everything below the PAN field: a horizontal row with expiry
     * and CVV, then the other fields, then the doRegister field in the registration layout. When
     * isFull is false it fades the fields out only if the full form is showing, so repeated calls
     * with false do nothing.
     */
    internal fun handleFullForm(isFull: Boolean, requestFocus: Boolean = true, fieldRendererList: List<AbstractRenderer>, cvvLayoutRenderer: CVVLayoutRenderer?) {
        if (isFull) {
            removeAllRenderer(false)
            val expLayoutForm = LinearLayout(fragmentContext)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            expLayoutForm.orientation = LinearLayout.HORIZONTAL
            expLayoutForm.layoutParams = params
            var expDate: ExpirationDateRenderer? = null
            fieldRendererList.find { it is ExpirationDateRenderer }?.let {
                expDate = it as ExpirationDateRenderer
                it.getView()
                    .also { view ->
                        view.alpha = 0f
                        view.animate().alpha(1f).duration = 300
                        // Focus is posted so it is requested after the view has been attached by
                        // the addView calls further down.
                        if (requestFocus) {
                            Handler(Looper.getMainLooper())
                                .post {
                                    view.requestFocus()
                                }
                        }
                    }
            }
            cvvLayoutRenderer?.let {
                it.alpha = 0f
                it.animate().alpha(1f).setDuration(300)
                    .withEndAction {
                        // CVV takes focus only when there is no expiry field, and only after its
                        // 300 ms fade-in ends.
                        if (requestFocus && expDate == null) {
                            activity?.runOnUiThread {
                                cvvLayoutRenderer.fieldRenderer.getView().requestFocus()
                            }
                        }
                    }
            }
            expDate?.let { expLayoutForm.addView(it.getView()) }

            val spaceView = Space(fragmentContext)
            // The zero-width Space gets a share of the row's spare width through its weight: 0.25
            // between expiry and CVV, 0.75 after a lone expiry, and 0.65 after a lone CVV layout.
            if (cvvLayoutRenderer != null || expDate != null) {
                val paramsSpace = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                if (cvvLayoutRenderer != null && expDate != null) {
                    paramsSpace.weight = 0.25f
                } else if (cvvLayoutRenderer == null && expDate != null) {
                    paramsSpace.weight = 0.75f
                } else if (cvvLayoutRenderer != null && expDate == null) {
                    paramsSpace.weight = 0.65f
                }
                spaceView.layoutParams = paramsSpace
            }

            // The space goes between expiry and CVV when both exist; with CVV alone it trails the
            // CVV; with expiry alone it trails the expiry.
            cvvLayoutRenderer?.let {
                if (expDate != null) {
                    expLayoutForm.addView(spaceView)
                }
                expLayoutForm.addView(it)
                if (expDate == null) {
                    expLayoutForm.addView(spaceView)
                }
            } ?: run {
                if (expDate != null) {
                    expLayoutForm.addView(spaceView)
                }
            }


            if (cvvLayoutRenderer != null || expDate != null) {
                paymentFormLayout.addView(expLayoutForm)
            }

            // PAN, expiry and CVV fields are skipped here because they are already placed in the
            // PAN layout or the expiry/CVV row; doRegister goes to the registration layout
            // instead.
            fieldRendererList.forEach {
                if (it !is PanRenderer && it !is ExpirationDateRenderer
                    && it !is CVVRenderer && it.getField().name != "doRegister") {
                    it.getView().also { view ->
                        view.alpha = 0f
                        view.animate().alpha(1f).duration = 300
                    }
                    paymentFormLayout.addView(it.getView())
                }
            }

            fieldRendererList.find { it.getField().name == "doRegister" }?.let {
                // The child-count check stops a second full-form pass from adding the doRegister
                // view again.
                if (registrationLayout.childCount == 0) {
                    registrationLayout.addView(it.getView())
                }
                registrationLayout.visibility = View.VISIBLE
            }
            isFullFormDisplayed = true
        } else if (isFullFormDisplayed) {
            removeAllRenderer(true)

            // On collapse, the first BooleanRenderer's view is taken out of the registration
            // layout so it can be re-attached on the next expansion.
            fieldRendererList.find { it is BooleanRenderer }?.let {
                registrationLayout.removeView(it.getView())
                registrationLayout.visibility = View.GONE
            }
            isFullFormDisplayed = false
        }
    }

    internal fun dismissDialog() {
        dialog!!.dismiss()
    }

    internal fun displayErrorStatusMessage(
        errorMessage: String,
        errorCode: String,
        mode: String
    ) {
        setErrorStatusMessage(calculateStatusMessage(errorMessage, errorCode), ContextCompat.getColor(
            fragmentContext,
            R.color.payment_sdk_statusMessage_error_text_color
        ))
    }

    /**
     * Looks up a string resource named payment_sdk_error_ followed by the code; getIdentifier
     * returns 0 when there is none. For code "X1" with a matching resource the result is that
     * text, then " (X1)", a newline and the retry text. With no resource it reports a warning and
     * uses the server message instead. It returns an empty string when that message is blank or
     * "null".
     */
    internal fun calculateStatusMessage(errorMessage: String, errorCode: String): String {
        var messageError = ""
        val errorCodeInRes = fragmentContext.resources.getIdentifier(
            "payment_sdk_error_$errorCode",
            "string",
            requireContext().packageName
        )
        // A code that is blank, or "null" in any letter case, adds no parenthesised suffix.
        val isErrorCodeNotNullOrEmpty = errorCode.isNotBlank() && errorCode.lowercase(Locale.getDefault()) != "null"
        val codeSuffix = if (isErrorCodeNotNullOrEmpty) " ($errorCode)" else ""

        if (errorCodeInRes != 0) {
            messageError = fragmentContext.getString(errorCodeInRes) + codeSuffix + "\n" + getString(R.string.payment_sdk_please_try_again)
        } else {
            ErrorTracker.send(
                PaymentDialogFragment::class.java,
                "No error message found for error $errorCode in translation files",
                SentryLevel.WARNING,
                mapOf(
                    "Original error message" to errorMessage
                )
            )
            if (errorMessage.isNotBlank() && errorMessage.lowercase(Locale.getDefault()) != "null") {
                messageError = errorMessage + codeSuffix + "\n" + getString(R.string.payment_sdk_please_try_again)
            }
        }
        return messageError
    }

    private fun showHeaderFields() {
        // The header title uses the order id when present, then the registration title, then the
        // default title; openScanActivity repeats the same choice for the scanner screen.
        if (!dna.orderId.isNullOrEmpty()) {
            binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(
                R.string.payment_sdk_order_title,
                dna.orderId
            )
        } else if (dna.isRegister()) {
            binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(R.string.payment_sdk_order_register_default_title)
        } else {
            binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(R.string.payment_sdk_order_default_title)
        }
        binding.paymentSdkPaymentHeaderInclude.shopNameView.text = dna.shopName
        // The amount is set only for payments; in registration mode the currency text keeps its
        // layout default, and onProcessPaymentStatusChanged reads this text back.
        if (!dna.isRegister()) {
            binding.paymentSdkPaymentHeaderInclude.currencyTextView.text = "${CurrencyUtil.formatCurrencyAmount(
                dna.amount,
                dna.currency,
                Locale.getDefault()
            )} ${dna.currency}"
        }
    }

    override fun onPause() {
        super.onPause()
        paymentFormGeneratorListener.onFragmentPaused()
    }

    override fun onResume() {
        super.onResume()
        paymentFormGeneratorListener.onFragmentResumed()
    }

    override fun onStart() {
        super.onStart()

        // Set listeners
        binding.paymentSdkPaymentHeaderInclude.paymentSdkHeaderBackButton.setOnClickListener {
            context?.let { GraphicUtil.restoreScreenOrientation(requireContext()) }
            when {
                isNfcLayoutDisplayed() -> hideNfcLayout()
                isReceiptDisplayed() -> paymentFormGeneratorListener.onReceiptClosed(binding.webRenderer.getResponse())
                else -> {
                    dismissDialog()
                    paymentFormGeneratorListener.onPaymentCancelSelected()
                }
            }
        }
        // Fires whenever the dialog is cancelled, including the default back press, so the
        // listener learns of the cancellation.
        dialog!!.setOnCancelListener {
            paymentFormGeneratorListener.onPaymentCancelSelected()
        }
    }

    /**
     * Builds the browser-style device data sent before each payment. Screen size is the scroll
     * view size in dp: 1080 px wide at density 3.0 gives 360. The time zone offset is in minutes,
     * so an offset of 7,200,000 ms gives 120.
     */
    private fun getDeviceInformation() : JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("deviceType", "BROWSER")
        jsonObject.put("colorDepth", "24")
        jsonObject.put("acceptHeader", "application/json")
        jsonObject.put("javaEnabled", true)

        val language = Locale.getDefault().language.lowercase(Locale.getDefault())
        jsonObject.put("language", language)

        val density = resources.displayMetrics.density
        jsonObject.put("screenHeight", (binding.formLayoutScrollView.height / density).roundToInt())
        jsonObject.put("screenWidth", (binding.formLayoutScrollView.width / density).roundToInt())
        jsonObject.put("timeZoneOffset", TimeZone.getDefault().getOffset(Date().time) / 1000 / 60)
        jsonObject.put("userAgent", binding.webRenderer.settings.userAgentString)
        return jsonObject
    }

    /**
     * Runs on the UI thread and is skipped if the fragment has no activity. START shows the panel
     * only when no payment is already in progress, so duplicate STARTs keep the first panel; STOP
     * always hides it.
     */
    internal fun onProcessPaymentStatusChanged(processPaymentStatus: ProcessPaymentStatus) {
        activity?.runOnUiThread {
            // The text is picked in this order: registration text, then order-aware text with the
            // header amount, then amount-only text.
            val processInProgressMsg = when {
                dna.isRegister() -> getString(R.string.payment_sdk_registerInProgress)
                dna.orderId != null -> {
                    getString(
                        R.string.payment_sdk_paymentInProgressWithOrder,
                        dna.orderId,
                        binding.paymentSdkPaymentHeaderInclude.currencyTextView.text.toString()
                    )
                }
                else -> {
                    getString(
                        R.string.payment_sdk_paymentInProgress,
                        binding.paymentSdkPaymentHeaderInclude.currencyTextView.text.toString()
                    )
                }
            }
            if (processPaymentStatus == ProcessPaymentStatus.START && !processPaymentInProgress) {
                displayLoadingPanel(processInProgressMsg)
            } else if (processPaymentStatus == ProcessPaymentStatus.STOP) {
                hideLoadingPanel()
            }
        }
    }

    private fun hideLoadingPanel() {
        binding.loadingPanel.visibility = View.GONE
        // Cancelling is re-enabled and the flag cleared, which undoes exactly what
        // displayLoadingPanel set.
        dialog!!.setCancelable(true)
        binding.formLayoutScrollView.smoothScrollTo(0, binding.formLayoutScrollView.bottom)
        processPaymentInProgress = false
    }

    private fun displayLoadingPanel(processInProgressMsg: String) {
        binding.loadingPanel.visibility = View.VISIBLE
        setLoadingStatusMessage(processInProgressMsg)
        // The dialog cannot be cancelled while the panel is shown, so back and outside taps cannot
        // abandon a running payment.
        dialog!!.setCancelable(false)
        processPaymentInProgress = true
    }

    private fun createPayBtn() {
        val inflater = LayoutInflater.from(fragmentContext)
        payBtn = inflater.inflate(R.layout.payment_sdk_pay_btn, null) as Button
        if (dna.isRegister()) {
            payBtn.text = requireContext().resources.getString(R.string.payment_sdk_register_btn_text)
        }
        payBtn.visibility = View.GONE
        val height = GraphicUtil.getDimension(requireContext(), R.dimen.payment_sdk_payBtn_height)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            height
        )
        payBtn.layoutParams = layoutParams
        layoutParams.topMargin = GraphicUtil.getDimension(requireContext(), R.dimen.payment_sdk_payBtn_top_margin)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        // Device information is sent before the execute call, so the listener has it when the
        // payment starts.
        payBtn.setSafeOnClickListener {
            paymentFormGeneratorListener.onDeviceInformation(getDeviceInformation())
            paymentFormGeneratorListener.onExecutePayment()
        }
    }

    /**
     * Before any payment error has been reached, the button fades in when the form is valid and is
     * hidden when it is not, and an invalid form also hides the error panel. After an error, the
     * button stays visible and is only enabled or disabled.
     */
    fun handlePayButton(isFullFormDisplayed: Boolean, paymentFormValid: Boolean, atLeastOneProcessPaymentErrorReached: Boolean) {
        // If the full form is not displayed, we don't handle the pay button
        if (isFullFormDisplayed) {
            if (paymentFormValid) {
                if (!atLeastOneProcessPaymentErrorReached) {
                    payBtn.alpha = 0f
                    payBtn.visibility = View.VISIBLE
                    payBtn.animate().alpha(1f).duration = 300
                } else {
                    payBtn.isEnabled = true
                }
            } else {
                if (!atLeastOneProcessPaymentErrorReached) {
                    payBtn.alpha = 0f
                    payBtn.visibility = View.GONE
                    if (errorStatusMessage.visibility != View.GONE) {
                        errorStatusMessage.alpha = 0f
                        setErrorStatusMessageVisible(false)
                    }
                } else {
                    payBtn.isEnabled = false
                }
            }
        }
    }

    override fun load3DS(instruction: String) {
        // The listener must also implement WebViewCallback, or this cast throws; the same holds
        // for loadRedirect and loadReceipt.
        binding.webRenderer.process3DS(instruction, paymentFormGeneratorListener as WebViewCallback)
    }

    override fun loadRedirect(answer: String) {
        binding.webRenderer.processRedirect(answer, paymentFormGeneratorListener as WebViewCallback)
    }

    override fun loadReceipt(response: String) {
        binding.webRenderer.processReceipt(response, paymentFormGeneratorListener as WebViewCallback)
    }

    /**
     * Root children are added in this order: form fields, registration block, pay button, error
     * panel; dividers between them come from createRootPaymentLayout. In TEST mode the test-card
     * button is inserted first, at index 0.
     */
    private fun generateLayout() {
        rootPaymentLayout = createRootPaymentLayout()
        val inflater = LayoutInflater.from(fragmentContext)
        paymentFormLayout = inflater.inflate(R.layout.payment_sdk_payment_form_layout, null) as LinearLayout
        rootPaymentLayout.addView(paymentFormLayout)
        rootPaymentLayout.addView(buildRegistrationLayout(fragmentContext))
        rootPaymentLayout.addView(payBtn)
        initErrorStatusLayout()
        rootPaymentLayout.addView(errorStatusMessage)
        if (dna.mode == PaymentMode.TEST.name) {
            addTestCardButton()
        }
    }

    /**
     * Inflates a second copy of the status layout for errors; its progress bar is hidden, so only
     * its loadingText is used, through setErrorStatusMessage.
     */
    private fun initErrorStatusLayout() {
        val inflater = LayoutInflater.from(fragmentContext)
        errorStatusMessage = inflater.inflate(R.layout.payment_sdk_payment_status_layout, null) as ViewGroup
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        errorStatusMessage.layoutParams = layoutParams
        layoutParams.topMargin = GraphicUtil.getDimension(fragmentContext, R.dimen.payment_sdk_paymentStatus_top_margin)
        layoutParams.leftMargin = GraphicUtil.getDimension(fragmentContext, R.dimen.payment_sdk_paymentStatus_left_margin)
        layoutParams.rightMargin = GraphicUtil.getDimension(fragmentContext, R.dimen.payment_sdk_paymentStatus_right_margin)
        errorStatusMessage.visibility = View.GONE
        errorStatusMessage.findViewById<View>(R.id.status_progress_bar).visibility = View.GONE
    }

    private fun createRootPaymentLayout(): LinearLayout {
        val rootLayout = LinearLayout(fragmentContext)
        // A focusable root gives the form a place for focus to rest, so no input field has to hold
        // it.
        rootLayout.isFocusableInTouchMode = true
        rootLayout.isFocusable = true
        rootLayout.orientation = LinearLayout.VERTICAL
        val linearLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val paddingBig = GraphicUtil.getDimension(fragmentContext, R.dimen.payment_sdk_paymentForm_padding)
        rootLayout.setPadding(
            paddingBig, paddingBig, paddingBig, paddingBig
        )
        rootLayout.layoutParams = linearLayoutParams
        rootLayout.clipToPadding = false
        rootLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        rootLayout.dividerDrawable = ContextCompat.getDrawable(fragmentContext, R.drawable.payment_sdk_vertical_separator)
        return rootLayout
    }

    private fun generateTestCardLayout(): View {
        val testCardLayout =
            LayoutInflater.from(fragmentContext).inflate(R.layout.payment_sdk_test_card_mode_layout, null) as ConstraintLayout
        val floatingActionButton = testCardLayout.findViewById<FloatingActionButton>(R.id.floatingActionButton)
        // Fades the button from 0.1 to 1.0 over 300 ms, repeated 6 times in reverse, so 7 passes
        // take 2,100 ms; the last pass runs forward and fillAfter keeps it fully opaque.
        val alphaAnimation = AlphaAnimation(0.1f, 1.0f)
        alphaAnimation.fillAfter = true
        alphaAnimation.duration = 300
        alphaAnimation.repeatMode = Animation.REVERSE
        alphaAnimation.repeatCount = 6
        floatingActionButton.startAnimation(alphaAnimation)
        floatingActionButton.setSafeOnClickListener {
            TestCardPopup(fragmentContext, rootPaymentLayout,
                object : TestCardListener {
                    // Needs a listener that implements PaymentFormCardGeneratorListener to fill
                    // the form with the chosen test card.
                    override fun testCardSelected(testCard: TestCard) {
                        (paymentFormGeneratorListener as PaymentFormCardGeneratorListener).autoFillPaymentForm(testCard)
                    }
                },
                DNAUtil.getBrandNameList(dna),
                dna.testCards
            ).openTestCardPopup()
        }
        if (!displayTestButton) {
            floatingActionButton.hide()
        }
        return testCardLayout
    }

    internal fun changePayButtonLabel(payButtonLabel: String) {
        payBtn.text = payButtonLabel
    }

    internal fun showPayButton() {
        payBtn.visibility = View.VISIBLE
    }

    internal fun isErrorStatusMessageVisible(): Boolean {
        return (errorStatusMessage.visibility == View.VISIBLE)
    }

    internal fun setErrorStatusMessageVisible(visible: Boolean) {
        // Runs on the UI thread so any thread can call it; requireActivity throws if the fragment
        // is detached.
        requireActivity().runOnUiThread {
            if (visible) {
                errorStatusMessage.visibility = View.VISIBLE
            } else {
                errorStatusMessage.visibility = View.GONE
            }
        }
    }

    internal fun displayPanRenderer(panLayoutRenderer: PanLayoutRenderer) {
        paymentFormLayout.addView(panLayoutRenderer.rootView)
        this.panLayoutRenderer = panLayoutRenderer
    }

    internal fun setFocusOnView(viewWithFocus: Int) {
        paymentFormLayout
            .findViewById<View>(viewWithFocus)
            .let {
                it.isFocusable = true
                it.requestFocus()
            }
    }

    private fun addTestCardButton() {
        rootPaymentLayout.addView(generateTestCardLayout(), 0)
    }

    /**
     * STOP is posted on the default EventBus only after the 300 ms fade-in ends, so the error
     * panel is visible before the stop is handled.
     */
    fun displayErrorStatusLayout() {
        errorStatusMessage.visibility = View.VISIBLE
        errorStatusMessage.alpha = 0f
        errorStatusMessage.animate().alpha(1f).setDuration(300)
            .withEndAction {
                EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.STOP))
        }
    }

    /**
     * The callback runs only after the fade-out ends and the panel is gone.
     */
    internal fun hideErrorStatusLayoutWithAnimation(runnable: () -> Unit) {
        errorStatusMessage.alpha = 1f
        errorStatusMessage.animate().alpha(0f).setDuration(300)
            .withEndAction {
                errorStatusMessage.visibility = View.GONE
                runnable.invoke()
            }
    }

    @Throws(JSONException::class)
    fun fillCardData(
        cardNumber: String,
        expirationDate: Date?,
        cardHolderName: String?
    ) {
        // The NFC overlay is hidden first, then the card data is filled in, and
        // afterCardDataFilled runs last so it sees the filled values.
        binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
        (paymentFormGeneratorListener as PaymentFormCardGeneratorListener).autoFillBasicCardData(
            cardNumber, expirationDate, cardHolderName
        )
        paymentFormGeneratorListener.afterCardDataFilled()
    }

    fun displayTapYourCardNfcLayout() {
        updateNfcLayout(getString(R.string.payment_sdk_contactless_scanner))
    }

    fun displayPleaseActivateNfcLayout() {
        updateNfcLayout(getString(R.string.payment_sdk_contactless_scanner_please_activate))
    }

    private fun hideNfcLayout() {
        binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
    }

    /**
     * The soft keyboard is closed before the overlay appears so it does not cover the prompt.
     */
    private fun updateNfcLayout(textToDisplay: String) {
        binding.nfcLayout.nfclayouttext.text = textToDisplay
        GraphicUtil.closeSoftKeyboard(rootPaymentLayout)
        binding.nfcLayout.nfcLinearLayout.visibility = View.VISIBLE
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Sensor orientation is restored for every scanner return, even a cancelled one.
        if (requestCode == REQUEST_CODE_SCAN_CARD) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        if (data != null) {
            when (requestCode) {
                REQUEST_CODE_SCAN_CARD -> {
                    if (resultCode == Activity.RESULT_OK) {
                        val result: Card? = data.getParcelableExtra("RESULT_PAYCARDS_CARD")
                        try {
                            // An expiry of "07/27" parses as 1 July 2027; a missing card or an
                            // unparsable date throws, the exception is caught, and the form is
                            // left as it was.
                            val sdf = SimpleDateFormat("MM/yy")
                            val dateExp = sdf.parse(result!!.expirationDate)
                            fillCardData(result.cardNumber, dateExp, result.cardHolderName)
                        } catch (_: Exception) {}
                    }
                }
            }
        }
    }


    fun openScanActivity() {
        val scanIntent = ScanCardIntent.Builder(context)
            .build()
        val orderTitle = if (!dna.orderId.isNullOrEmpty()) getString(R.string.payment_sdk_order_title, dna.orderId)
                        else if (dna.isRegister()) getString(R.string.payment_sdk_order_register_default_title)
                        else getString(R.string.payment_sdk_order_default_title)
        // Registration passes an empty amount, as the header shows none in that mode.
        val amountText: String = if (!dna.isRegister()) {
            "${CurrencyUtil.formatCurrencyAmount(
                dna.amount,
                dna.currency,
                Locale.getDefault()
            )} ${dna.currency}"
        } else ""

        scanIntent.putExtra("orderTitle", orderTitle)
        scanIntent.putExtra("shopName", dna.shopName)
        scanIntent.putExtra("amount", amountText)
        // The scanner receives the same theme id, which may be -1 when no theme was set.
        scanIntent.putExtra("themeResId", EngineHandler.themeResId)
        startActivityForResult(scanIntent, REQUEST_CODE_SCAN_CARD)
    }

    fun setWebViewVisibility(visible: Boolean) {
        if (visible) {
            binding.webViewLayout.visibility = View.VISIBLE
        } else {
            binding.webViewLayout.visibility = View.GONE
        }
    }

    fun isNfcLayoutDisplayed(): Boolean {
        return binding.nfcLayout.nfcLinearLayout.visibility == View.VISIBLE
    }

    fun isRedirectRunning(): Boolean {
        return binding.webRenderer.isRedirectRunning()
    }

    fun isReceiptDisplayed(): Boolean {
        return binding.webRenderer.isReceiptDisplayed()
    }

    /**
     * Empty hook that subclasses override; it runs from init, during construction.
     */
    internal open fun afterInit() {

    }
}
