/*
 * Two values, START and STOP, for payment processing state.
 */
package com.ixleria.sdk.model.enum_

enum class ProcessPaymentStatus {
    START, STOP
}
