/*
 * Unit tests of rules that need no dialog: amount formatting, reading a session from a server
 * response with defaults and narrowing it to one category, and validation in the number, expiry
 * and CVV renderers.
 */
package com.ixleria.sdk

import android.view.ContextThemeWrapper

import com.ixleria.sdk.engine.paymentForm.renderer.CVVRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.manager.dna.DNAGenerator
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.platform.PaymentPlatformStandIn
import com.ixleria.sdk.util.CurrencyUtil

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun amountsUseTheCurrencyDigitsAndTheLocale() {
        assertEquals("19.90", CurrencyUtil.formatCurrencyAmount(1990, "EUR", Locale.US))
        assertEquals("19,90", CurrencyUtil.formatCurrencyAmount(1990, "EUR", Locale.FRANCE))
        assertEquals("500", CurrencyUtil.formatCurrencyAmount(500, "JPY", Locale.US))
    }

    @Test
    fun dnaFillsDefaultsAndNarrowsToACategory() {
        // Without orderId, fields and testCards, orderId is null, fields fall back to the three
        // card fields, and both lists are empty.
        val json = JSONObject(SAMPLE_DNA).apply { listOf("orderId", "fields", "testCards").forEach { remove(it) } }
        val dna = DNAGenerator.generate(DNAGenerator.extractFormToken(PaymentPlatformStandIn.serverResponse(json)))
        assertNull(dna.orderId)
        assertEquals(listOf("pan", "expiryDate", "securityCode"), dna.fields.map { it.name })
        assertEquals(listOf(0, 0), listOf(dna.tokenList.size, dna.testCards.size))

        // Narrowing a two-category session to other keeps only that category.
        val other = dna.categoryList.single().copy(label = "Other")
        assertEquals(listOf(other), DNAGenerator.transformDNAByCategory(dna.copy(categoryList = dna.categoryList + other), other).categoryList)
    }

    @Test
    fun cardFieldsCheckLuhnExpiryAndCvv() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.PaymentSdkTheme)
        // Sets each value in turn and keeps the ones the renderer accepts.
        fun AbstractRenderer.validValues(vararg values: String) = values.filter { setValue(it); isValid() }
        // Formats the month a given number of months from now as MM/YY, using Locale.US.
        fun monthsFromNow(months: Int) = Calendar.getInstance().apply { add(Calendar.MONTH, months) }
            .let { String.format(Locale.US, "%02d/%02d", it.get(Calendar.MONTH) + 1, it.get(Calendar.YEAR) % 100) }

        // Spaces are allowed, while dashes and a failing Luhn digit are not; 13 digits pass, but
        // 12 and 20 fail.
        assertEquals(
            listOf("4111 1111 1111 1111", "4222222222222"),
            PanRenderer(context, Field("pan")).validValues(
                "4111 1111 1111 1111", "4222222222222",
                "4111111111111112", "411111111111", "41111111111111111111", "4111-1111-1111-1111"
            )
        )
        // Only the current month passes: last month has expired, 13 and 00 are not months, and a
        // one-digit month is rejected.
        assertEquals(
            listOf(monthsFromNow(0)),
            ExpirationDateRenderer(context, Field("expiryDate")).validValues(monthsFromNow(0), monthsFromNow(-1), "13/99", "00/99", "1/99")
        )
        // Three or four digits pass; two digits, or a letter, fail.
        assertEquals(listOf("123", "1234"), CVVRenderer(context, Field("securityCode")).validValues("123", "1234", "12", "12a"))
    }
}
