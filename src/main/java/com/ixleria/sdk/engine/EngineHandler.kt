/*
 * Turns a server response into a payment screen: process extracts a form token, builds the DNA and
 * VADConfig from it, then opens a token form, a card form or a payment selector. currentState
 * records which screen is up. It stops the same screen from opening twice and decides what a
 * cancel does. The selector and form generators call back through EngineHandlerListener, and the
 * quit dialog calls back through QuitPaymentDialogFragmentListener. process must run before any
 * callback, because dna and vadConfig are lateinit and only process assigns them.
 */
package com.ixleria.sdk.engine

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormCardGenerator
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormTokenGenerator
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.dna.DNAGenerator
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.model.enum_.AppId
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.view.PaymentSelectorFragment

/**
 * fragmentManager is a var because onPaymentSelectorFragmentRecreated replaces it with the manager
 * of a recreated selector.
 */
class EngineHandler(
    private var fragmentManager: FragmentManager,
    internal var lyraHandler: LyraHandler,
) : EngineHandlerListener, QuitPaymentDialogFragmentListener {

    /**
     * Only assigned in this class. The generator is built and never called again here.
     */
    private var lastPaymentFormGenerator: PaymentFormGenerator? = null

    /**
     * Accessing dna or vadConfig before process has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dna: DNA
    private lateinit var vadConfig: VADConfig

    /**
     * Acts as a re-entry guard for the launch methods. It goes back to NONE on cancel, on finish,
     * or when the quit dialog is declined.
     */
    internal var currentState = CurrentState.NONE
    internal var paymentSelectorFragment: PaymentSelectorFragment? = null

    enum class CurrentState {
        NONE, PAYMENT_FORM_CARD_DISPLAYED, PAYMENT_FORM_TOKEN_DISPLAYED, PAYMENT_SELECTOR_DISPLAYED
    }

    companion object {
        const val processPaymentWith3dsEndpoint = "ProcessPayment/2"
        const val baseUrl = "api-payment/###API_VERSION###/Charge/Public/"

        /**
         * Shared by all instances. This class does not read it.
         */
        var themeResId = -1
        var binRangeFileChanged = false
    }

    @Synchronized
    fun process(serverResponse: String, options: HashMap<String, Any?>) {
        try {
            val formToken = DNAGenerator.extractFormToken(serverResponse)
            dna = DNAGenerator.generate(formToken)

            ErrorTracker.addExtra("formToken", formToken)
            vadConfig = VADConfig(
                publicKey = Lyra.publicKey,
                formToken = formToken,
                mode = dna.mode,
                apiRestVersion = dna.apiRestVersion,
                jSessionId = dna.jSessionId,
                shopName = dna.shopName,
                options = options
            )

            // Example: if forceToken is set and there are two tokens, the first token's form
            // opens. With two categories, the selector opens. With one CARD category and no
            // tokens, the card form opens.
            when {
                dna.forceToken && dna.tokenList.firstOrNull() != null -> {
                    launchTokenPayment(dna, dna.tokenList.first())
                }

                dna.categoryList.size > 1 || dna.tokenList.isNotEmpty() -> launchPaymentSelector()

                else -> {
                    // An empty categoryList throws here and is reported below as UNEXPECTED_ERROR.
                    // A single category that is not CARD launches nothing and leaves currentState
                    // unchanged.
                    when (dna.categoryList[0].appId) {
                        AppId.CARD -> launchCardPayment(dna)
                        else -> {}
                    }
                }
            }
        } catch (t: Throwable) {
            // A LyraException is passed on as it is. Any other throwable is wrapped as
            // UNEXPECTED_ERROR, handed to lyraHandler, and also sent to ErrorTracker.
            if (t is LyraException) {
                lyraHandler.onError(t)
            } else {
                LyraMobException(LyraMobException.ErrorType.UNEXPECTED_ERROR, t)
                    .also { lyraHandler.onError(it) }
                    .also {
                        ErrorTracker.send(
                            Lyra::class.java,
                            it.errorMessage, exception = it
                        )
                    }
            }
            // Closes a selector opened by an earlier call so it does not stay on screen after the
            // failure.
            paymentSelectorFragment?.dismiss()
        }
    }

    @Synchronized
    private fun launchPaymentSelector() {
        // A second call while the selector is showing does nothing.
        if (currentState != CurrentState.PAYMENT_SELECTOR_DISPLAYED) {
            PaymentSelectorFragment.newInstance(
                vadConfig = vadConfig,
                dna = dna,
                engineHandlerListener = this
            ).apply {
                // The field is stored before show so that callbacks arriving during display can
                // reach the fragment.
                paymentSelectorFragment = this
                show(this@EngineHandler.fragmentManager, paymentSelectorFragment?.tag)
            }
            currentState = CurrentState.PAYMENT_SELECTOR_DISPLAYED
        }
    }

    @Synchronized
    private fun launchCardPayment(dna: DNA) {
        // Card and token forms exclude each other, so choosing a category while either form is up
        // is ignored.
        if (currentState != CurrentState.PAYMENT_FORM_CARD_DISPLAYED &&
            currentState != CurrentState.PAYMENT_FORM_TOKEN_DISPLAYED
        ) {

            lastPaymentFormGenerator = PaymentFormCardGenerator(
                dna = dna,
                lyraHandler = lyraHandler,
                vadConfig = vadConfig,
                supportFragmentManager = fragmentManager,
                engineHandlerListener = this
            )

            currentState = CurrentState.PAYMENT_FORM_CARD_DISPLAYED
        }
    }

    @Synchronized
    private fun launchTokenPayment(dna: DNA, token: Token) {
        if (currentState != CurrentState.PAYMENT_FORM_CARD_DISPLAYED &&
            currentState != CurrentState.PAYMENT_FORM_TOKEN_DISPLAYED
        ) {

            lastPaymentFormGenerator = PaymentFormTokenGenerator(
                token = token,
                dna = dna,
                lyraHandler = lyraHandler,
                vadConfig = vadConfig,
                supportFragmentManager = fragmentManager,
                engineHandlerListener = this
            )
            currentState = CurrentState.PAYMENT_FORM_TOKEN_DISPLAYED
        }
    }

    /**
     * From the selector, the user is asked to confirm. From a form launched directly, with no
     * selector, the payment is cancelled. From a form opened through the selector, the state only
     * falls back to the selector.
     */
    override fun onPaymentCanceled() {
        if (currentState == CurrentState.PAYMENT_SELECTOR_DISPLAYED) {
            showQuitPaymentDialog()
        } else {
            if (paymentSelectorFragment == null) {
                cancelPayment()
            } else {
                currentState = CurrentState.PAYMENT_SELECTOR_DISPLAYED
            }
        }
    }

    /**
     * Resetting to NONE lets a later process or launch run again. The cancellation is reported
     * through onError.
     */
    private fun cancelPayment() {
        currentState = CurrentState.NONE
        lyraHandler.onError(LyraMobException(LyraMobException.ErrorType.PAYMENT_CANCELLED))
    }

    private fun showQuitPaymentDialog() {
        // Removing any earlier dialog with the same tag in the same transaction keeps at most one
        // quit dialog on screen. show(transaction, tag) commits that transaction.
        fragmentManager.beginTransaction().apply {

            fragmentManager.findFragmentByTag("QuitPaymentDialog")
                ?.let { previousDialog -> remove(previousDialog) }
            addToBackStack(null)

            QuitPaymentDialogFragment().also {
                it.setListener(this@EngineHandler)
                // Back or an outside tap cannot dismiss the dialog, so the user must choose Yes or
                // No.
                it.isCancelable = false
            }.also { it.show(this, "QuitPaymentDialog") }
        }
    }

    override fun onYesClickListener() {
        cancelPayment()
    }

    /**
     * The state is reset first because launchPaymentSelector skips its work while the state is
     * already PAYMENT_SELECTOR_DISPLAYED.
     */
    override fun onNoClickListener() {
        currentState = CurrentState.NONE
        launchPaymentSelector()
    }

    /**
     * The card form gets a DNA narrowed to the chosen category. The stored dna stays unchanged, so
     * a later selection starts from the full one.
     */
    override fun onCategorySelected(category: Category) {
        launchCardPayment(DNAGenerator.transformDNAByCategory(dna, category))
    }

    override fun onPaymentFinish() {
        // The selector is force-closed after a payment finishes, and the reset state allows a new
        // flow.
        paymentSelectorFragment?.forceClose()
        currentState = CurrentState.NONE
    }

    override fun onPaymentSelectorFragmentRecreated(paymentSelectorFragment: PaymentSelectorFragment) {
        this.paymentSelectorFragment = paymentSelectorFragment
        // Later dialogs and forms use the recreated fragment's manager instead of the one from
        // construction.
        this.fragmentManager = paymentSelectorFragment.requireFragmentManager()
    }

    override fun onTokenSelected(token: Token) {
        launchTokenPayment(dna, token)
    }

    class QuitPaymentDialogFragment : DialogFragment() {
        private var quitPaymentDialogFragmentListener: QuitPaymentDialogFragmentListener? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws if the fragment is not attached to an activity.
            return activity?.let {

                AlertDialog.Builder(it).apply {

                    // Set the dialog message
                    setMessage(R.string.payment_sdk_cancel_payment_selector)

                    // Add action buttons
                    setPositiveButton(R.string.payment_sdk_yes) { dialog, _ ->
                        quitPaymentDialogFragmentListener?.onYesClickListener()
                        // Each button notifies the listener before dismissing. If setListener was
                        // never called, the click only dismisses.
                        dialog.dismiss()
                    }

                    setNegativeButton(R.string.payment_sdk_no) { dialog, _ ->
                        quitPaymentDialogFragmentListener?.onNoClickListener()
                        dialog.dismiss()
                    }
                }.create()
            } ?: throw IllegalStateException("Activity cannot be null")
        }

        fun setListener(quitPaymentDialogFragmentListener: QuitPaymentDialogFragmentListener) {
            this.quitPaymentDialogFragmentListener = quitPaymentDialogFragmentListener
        }

        /**
         * The listener field is not saved in the Bundle, so a dialog restored from saved state
         * would have no listener. It dismisses itself instead.
         */
        override fun onViewStateRestored(savedInstanceState: Bundle?) {
            super.onViewStateRestored(savedInstanceState)
            if (savedInstanceState != null) {
                dismiss()
            }
        }
    }
}
