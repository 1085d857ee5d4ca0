package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import com.ixleria.sdk.R
import com.ixleria.sdk.manager.nfc.NfcCardReader
import com.ixleria.sdk.view.PaymentDialogFragment

class PanLayoutRenderer(context: Context, panRenderer: PanRenderer, paymentDialogFragment: PaymentDialogFragment) {

    val rootView = LayoutInflater.from(context).inflate(R.layout.payment_sdk_pan_layout, null) as ConstraintLayout
    private val scanButton = rootView.findViewById<View>(R.id.payment_sdk_scan_button)!!
    private val nfcButton = rootView.findViewById<View>(R.id.payment_sdk_nfc_button)!!
    private val panView = panRenderer.getView()

    init {
        rootView.addView(panView, ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        })
        updateScanNfcLayoutConstraint()
        scanButton.setOnClickListener { paymentDialogFragment.openScanActivity() }
        nfcButton.setOnClickListener { NfcCardReader(paymentDialogFragment).start() }
    }

    fun setScanChoiceLayoutVisibility(visible: Boolean) {
        scanButton.isVisible = visible
    }

    fun setNfcChoiceLayoutVisibility(visible: Boolean) {
        nfcButton.isVisible = visible
    }

    fun updateScanNfcLayoutConstraint() {
        val layoutParams = panView.layoutParams as ConstraintLayout.LayoutParams
        val firstVisibleButton = listOf(scanButton, nfcButton).firstOrNull { it.isVisible }
        layoutParams.endToStart = firstVisibleButton?.id ?: ConstraintLayout.LayoutParams.UNSET
        layoutParams.endToEnd = if (firstVisibleButton == null) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
        panView.layoutParams = layoutParams
    }
}
