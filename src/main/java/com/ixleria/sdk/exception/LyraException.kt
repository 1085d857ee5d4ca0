package com.ixleria.sdk.exception

open class LyraException(
    val errorCode: String,
    val errorMessage: String,
    cause: Throwable? = null,
) : Exception(errorMessage, cause)
