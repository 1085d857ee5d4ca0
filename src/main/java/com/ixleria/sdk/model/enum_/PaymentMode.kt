/*
 * Two values that separate test sessions from production sessions.
 */
package com.ixleria.sdk.model.enum_

enum class PaymentMode {
    TEST, PRODUCTION
}
