package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.model.enum_.ProcessPaymentStatus

class ProcessPaymentEvent(val processPaymentStatus: ProcessPaymentStatus)
