package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.text.InputType

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.renderer.core.TextInputRenderer
import com.ixleria.sdk.model.dna.Field

class CVVRenderer(context: Context, field: Field) :
    TextInputRenderer(context, field, R.string.payment_sdk_cvv_hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD) {

    override fun isValid() = getValue().matches(Regex("\\d{3,4}"))
}
