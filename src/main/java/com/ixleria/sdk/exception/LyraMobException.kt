package com.ixleria.sdk.exception

class LyraMobException(
    val errorType: ErrorType,
    cause: Throwable? = null,
) : LyraException(errorType.name, errorType.message, cause) {

    enum class ErrorType(val message: String) {
        UNEXPECTED_ERROR("An unexpected error occurred"),
        PAYMENT_CANCELLED("The payment was cancelled"),
        INVALID_FORM_TOKEN("The form token is invalid"),
    }
}
