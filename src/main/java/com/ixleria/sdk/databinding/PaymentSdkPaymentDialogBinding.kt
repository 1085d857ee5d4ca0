package com.ixleria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.renderer.WebRenderer

/**
 * Written by hand as view binding would generate it from payment_sdk_payment_dialog.xml, which has
 * no generator without Gradle.
 */
class PaymentSdkPaymentDialogBinding private constructor(
    val root: FrameLayout,
    val formLayoutScrollView: ScrollView,
    val loadingPanel: LinearLayout,
    val loadingText: TextView,
    val nfcLayout: PaymentSdkNfcLayoutBinding,
    val paymentSdkPaymentHeaderInclude: PaymentSdkPaymentHeaderBinding,
    val webRenderer: WebRenderer,
    val webViewLayout: FrameLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PaymentSdkPaymentDialogBinding {
            val root = inflater.inflate(R.layout.payment_sdk_payment_dialog, parent, false)
            if (attachToParent) {
                parent?.addView(root)
            }
            return bind(root)
        }

        fun bind(rootView: View) = PaymentSdkPaymentDialogBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.formLayoutScrollView)!!,
            rootView.findViewById(R.id.loadingPanel)!!,
            rootView.findViewById(R.id.loadingText)!!,
            PaymentSdkNfcLayoutBinding.bind(rootView.findViewById(R.id.nfcLayout)!!),
            PaymentSdkPaymentHeaderBinding.bind(rootView.findViewById(R.id.paymentSdkPaymentHeaderInclude)!!),
            rootView.findViewById(R.id.webRenderer)!!,
            rootView.findViewById(R.id.webViewLayout)!!
        )
    }
}

class PaymentSdkPaymentHeaderBinding private constructor(
    val root: LinearLayout,
    val currencyTextView: TextView,
    val orderTextView: TextView,
    val paymentSdkHeaderBackButton: Button,
    val shopNameView: TextView,
) {
    companion object {
        fun bind(rootView: View) = PaymentSdkPaymentHeaderBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.currencyTextView)!!,
            rootView.findViewById(R.id.orderTextView)!!,
            rootView.findViewById(R.id.paymentSdkHeaderBackButton)!!,
            rootView.findViewById(R.id.shopNameView)!!
        )
    }
}

/**
 * The binding of payment_sdk_nfc_layout.xml, included in the dialog: the include's id replaces
 * the root's, so the root is the view handed in.
 */
class PaymentSdkNfcLayoutBinding private constructor(
    val root: LinearLayout,
    val nfcLinearLayout: LinearLayout,
    val nfclayouttext: TextView,
) {
    companion object {
        fun bind(rootView: View) = PaymentSdkNfcLayoutBinding(
            rootView as LinearLayout,
            rootView,
            rootView.findViewById(R.id.nfclayouttext)!!
        )
    }
}
