package com.ixleria.sdk.engine.paymentForm.generator

interface WebViewCallback {

    fun onInstructionResult(result: String)

    fun onRedirectResult(result: String)
}
