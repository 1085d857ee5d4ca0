/*
 * Formats an amount given in minor units using the currency's decimal places and the locale's
 * separators. For example, 1990 EUR becomes 19.90 with Locale.US and 19,90 with Locale.FRANCE, and
 * 500 JPY becomes 500.
 */
package com.ixleria.sdk.util

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object CurrencyUtil {

    fun formatCurrencyAmount(amount: Long, currency: String, locale: Locale): String {
        val fractionDigits = Currency.getInstance(currency).defaultFractionDigits
        return NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = fractionDigits
            maximumFractionDigits = fractionDigits
        }.format(BigDecimal.valueOf(amount, fractionDigits))
    }
}
