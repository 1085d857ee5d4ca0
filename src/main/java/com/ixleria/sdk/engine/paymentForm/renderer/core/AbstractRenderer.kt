package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.View

import com.ixleria.sdk.model.dna.Field

abstract class AbstractRenderer(protected val context: Context, private val field: Field) {

    var onValueChangedListener: (() -> Unit)? = null

    fun getField() = field

    abstract fun getView(): View

    abstract fun getValue(): String

    abstract fun setValue(value: String)

    abstract fun isValid(): Boolean

    protected fun notifyValueChanged() {
        onValueChangedListener?.invoke()
    }
}
