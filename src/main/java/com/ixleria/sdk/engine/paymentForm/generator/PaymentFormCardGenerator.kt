package com.ixleria.sdk.engine.paymentForm.generator

import android.content.Context
import android.content.pm.PackageManager

import androidx.fragment.app.FragmentManager

import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.engine.paymentForm.renderer.BooleanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.testCard.TestCard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PaymentFormCardGenerator(
    dna: DNA,
    lyraHandler: LyraHandler,
    vadConfig: VADConfig,
    supportFragmentManager: FragmentManager,
    engineHandlerListener: EngineHandlerListener,
) : PaymentFormGenerator(dna, lyraHandler, vadConfig, supportFragmentManager, engineHandlerListener, displayTestButton = true),
    PaymentFormCardGeneratorListener {

    override fun buildRenderers(context: Context) {
        dna.fields.forEach { field ->
            when (field.name) {
                "pan" -> PanRenderer(context, field).also {
                    paymentDialogFragment.displayPanRenderer(PanLayoutRenderer(context, it, paymentDialogFragment))
                }
                "expiryDate" -> ExpirationDateRenderer(context, field)
                "securityCode" -> CVVRenderer(context, field).also { cvvLayoutRenderer = CVVLayoutRenderer(context, it) }
                "doRegister" -> BooleanRenderer(context, field)
                else -> null
            }?.let { addRenderer(it) }
        }
        paymentDialogFragment.setScanButtonVisibility(true)
        paymentDialogFragment.setNfcButtonVisibility(context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC))
    }

    override fun autoFillPaymentForm(testCard: TestCard) {
        fill("pan", testCard.pan)
        fill("expiryDate", testCard.expiryDate)
        fill("securityCode", testCard.securityCode)
    }

    override fun autoFillBasicCardData(cardNumber: String, expirationDate: Date?, cardHolderName: String?) {
        fill("pan", cardNumber)
        expirationDate?.let { fill("expiryDate", SimpleDateFormat("MM/yy", Locale.US).format(it)) }
    }

    private fun fill(fieldName: String, value: String) {
        fieldRendererList.find { it.getField().name == fieldName }?.setValue(value)
    }
}
