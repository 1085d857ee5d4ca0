package com.ixleria.sdk.client.core

data class VADConfig(
    val publicKey: String,
    val formToken: String,
    val mode: String,
    val apiRestVersion: String,
    val jSessionId: String,
    val shopName: String,
    val options: HashMap<String, Any?>,
)
