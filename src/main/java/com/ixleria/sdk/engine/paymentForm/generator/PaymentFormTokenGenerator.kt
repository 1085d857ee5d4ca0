package com.ixleria.sdk.engine.paymentForm.generator

import android.content.Context
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.engine.paymentForm.renderer.CVVLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVRenderer
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Token

import org.json.JSONObject

class PaymentFormTokenGenerator(
    private val token: Token,
    dna: DNA,
    lyraHandler: LyraHandler,
    vadConfig: VADConfig,
    supportFragmentManager: FragmentManager,
    engineHandlerListener: EngineHandlerListener,
) : PaymentFormGenerator(dna, lyraHandler, vadConfig, supportFragmentManager, engineHandlerListener, displayTestButton = false) {

    override fun buildRenderers(context: Context) {
        paymentDialogFragment.paymentFormLayout.addView(TextView(context).also { it.text = "${token.brand} ${token.pan}" })
        dna.fields.find { it.name == "securityCode" }?.let { field ->
            addRenderer(CVVRenderer(context, field).also { cvvLayoutRenderer = CVVLayoutRenderer(context, it) })
        }
        paymentDialogFragment.handleFullForm(true, fieldRendererList = fieldRendererList, cvvLayoutRenderer = cvvLayoutRenderer)
    }

    override fun addRequestParameters(request: JSONObject) {
        request.put("paymentMethodToken", token.token)
    }
}
