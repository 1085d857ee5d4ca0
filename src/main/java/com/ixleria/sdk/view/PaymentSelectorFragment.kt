/*
 * Shows a full-screen dialog with a button for each category, then for each saved token, then a
 * Cancel button, and forwards every choice to the EngineHandlerListener. Create it with
 * newInstance, because dna and the listener are set only there. The retained instance keeps them
 * when the activity is recreated. The Cancel button and a dialog cancel both end in
 * onPaymentCanceled, and forceClose can dismiss it even after state has been saved.
 */
package com.ixleria.sdk.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment

import com.ixleria.sdk.R
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.model.dna.DNA

class PaymentSelectorFragment : DialogFragment() {

    private lateinit var dna: DNA
    private lateinit var engineHandlerListener: EngineHandlerListener

    companion object {
        fun newInstance(vadConfig: VADConfig, dna: DNA, engineHandlerListener: EngineHandlerListener) =
            PaymentSelectorFragment().also {
                it.dna = dna
                it.engineHandlerListener = engineHandlerListener
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.PaymentSdkFullScreenDialogStyle)
        // The retained instance keeps dna and the listener, which a bundle can't hold, across rotation.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A non-null bundle means the view is being rebuilt after recreation, so the listener is
        // given this retained instance again.
        if (savedInstanceState != null) {
            engineHandlerListener.onPaymentSelectorFragmentRecreated(this)
        }
        val view = inflater.inflate(R.layout.payment_sdk_payment_selector, container, false)
        val list = view.findViewById<LinearLayout>(R.id.paymentSelectorList)!!
        dna.categoryList.forEach { category ->
            list.addView(choiceButton(category.label) { engineHandlerListener.onCategorySelected(category) })
        }
        dna.tokenList.forEach { token ->
            list.addView(choiceButton("${token.brand} ${token.pan}") { engineHandlerListener.onTokenSelected(token) })
        }
        // Dismisses first, then reports the cancel to the listener.
        view.findViewById<Button>(R.id.paymentSelectorCancelButton)!!.setOnClickListener {
            dismiss()
            engineHandlerListener.onPaymentCanceled()
        }
        return view
    }

    private fun choiceButton(label: String, onClick: () -> Unit) = Button(requireContext()).also {
        it.text = label
        it.setOnClickListener { onClick() }
    }

    /**
     * Back or a touch outside the dialog lands here and reports the same cancel as the Cancel
     * button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        engineHandlerListener.onPaymentCanceled()
    }

    /**
     * Unlike dismiss, dismissAllowingStateLoss does not throw once onSaveInstanceState has run.
     */
    fun forceClose() {
        dismissAllowingStateLoss()
    }
}
