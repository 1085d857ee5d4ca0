/*
 * Callbacks that the payment selector and form generators use to report cancel, finish,
 * recreation, category choice or token choice back to the engine.
 */
package com.ixleria.sdk.engine

import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.view.PaymentSelectorFragment

interface EngineHandlerListener {

    fun onPaymentCanceled()

    fun onPaymentFinish()

    fun onPaymentSelectorFragmentRecreated(paymentSelectorFragment: PaymentSelectorFragment)

    fun onCategorySelected(category: Category)

    fun onTokenSelected(token: Token)
}
