package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.text.InputType

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.renderer.core.TextInputRenderer
import com.ixleria.sdk.model.dna.Field

import java.util.Calendar

class ExpirationDateRenderer(context: Context, field: Field) :
    TextInputRenderer(context, field, R.string.payment_sdk_expiry_hint, InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE) {

    override fun isValid(): Boolean {
        val (month, year) = Regex("(\\d{2})/(\\d{2})").matchEntire(getValue())
            ?.destructured?.let { (month, year) -> month.toInt() to 2000 + year.toInt() }
            ?: return false
        val now = Calendar.getInstance()
        return month in 1..12 && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    }
}
