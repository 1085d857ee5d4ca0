package com.ixleria.sdk.callback

import com.ixleria.sdk.exception.LyraException

interface LyraHandler {

    fun onSuccess(response: String)

    fun onError(error: LyraException)
}
