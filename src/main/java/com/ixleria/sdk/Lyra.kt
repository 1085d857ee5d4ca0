package com.ixleria.sdk

object Lyra {
    var publicKey: String = ""

    var sdkMode: String = ""
}
