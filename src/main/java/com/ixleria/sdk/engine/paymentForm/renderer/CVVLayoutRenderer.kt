package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

class CVVLayoutRenderer(context: Context, val fieldRenderer: CVVRenderer) : LinearLayout(context) {

    init {
        layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        addView(fieldRenderer.getView())
    }
}
