package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.View
import android.widget.CheckBox

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.model.dna.Field

class BooleanRenderer(context: Context, field: Field) : AbstractRenderer(context, field) {

    private val checkBox = CheckBox(context).also {
        it.setText(R.string.payment_sdk_save_card)
        it.setOnCheckedChangeListener { _, _ -> notifyValueChanged() }
    }

    override fun getView(): View = checkBox

    override fun getValue() = checkBox.isChecked.toString()

    override fun setValue(value: String) {
        checkBox.isChecked = value.toBoolean()
    }

    override fun isValid() = true
}
