package com.ixleria.sdk.engine

interface QuitPaymentDialogFragmentListener {

    fun onYesClickListener()

    fun onNoClickListener()
}
