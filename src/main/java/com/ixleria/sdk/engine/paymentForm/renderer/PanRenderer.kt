package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.text.InputType

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.renderer.core.TextInputRenderer
import com.ixleria.sdk.model.dna.Field

class PanRenderer(context: Context, field: Field) :
    TextInputRenderer(context, field, R.string.payment_sdk_pan_hint, InputType.TYPE_CLASS_NUMBER) {

    override fun getValue() = super.getValue().replace(" ", "")

    override fun isValid(): Boolean {
        val pan = getValue()
        if (pan.length !in 13..19 || !pan.all { it.isDigit() }) {
            return false
        }
        // Luhn: from the right, every second digit is doubled, and 9 taken off a result above 9.
        val sum = pan.reversed().mapIndexed { index, char ->
            val digit = char - '0'
            if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
        }.sum()
        return sum % 10 == 0
    }
}
