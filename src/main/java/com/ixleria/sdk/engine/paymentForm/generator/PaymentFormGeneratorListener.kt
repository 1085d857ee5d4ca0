package com.ixleria.sdk.engine.paymentForm.generator

import android.os.Bundle

import org.json.JSONObject

interface PaymentFormGeneratorListener {

    fun onDialogShowed()

    fun onFragmentPaused()

    fun onFragmentResumed()

    fun saveState(bundle: Bundle)

    fun restoreState(bundle: Bundle)

    fun onDeviceInformation(json: JSONObject)

    fun onExecutePayment()

    fun onPaymentCancelSelected()

    fun onDccChoiceCancel()

    fun onReceiptClosed(response: String)

    fun afterCardDataFilled()
}
