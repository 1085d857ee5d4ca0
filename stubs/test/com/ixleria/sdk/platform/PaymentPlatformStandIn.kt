// Stand-in for the payment platform, a billing service that is not rebuilt: it decides a payment
// from the test cards' numbers alone. The tests and the example start it on 127.0.0.1 and a free
// port and hand its url to the SDK as options["serverUrl"].
package com.ixleria.sdk.platform

import com.sun.net.httpserver.HttpServer

import org.json.JSONObject

import java.net.InetSocketAddress
import java.time.YearMonth
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class PaymentPlatformStandIn : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    val requests = CopyOnWriteArrayList<JSONObject>()

    companion object {
        /**
         * What the merchant's server hands its app once it has created the payment that dna describes.
         */
        fun serverResponse(dna: JSONObject): String = JSONObject()
            .put("status", "SUCCESS")
            .put("answer", JSONObject().put("formToken", Base64.getEncoder().encodeToString(dna.toString().toByteArray())))
            .toString()
    }

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val (status, body) = when {
                path.endsWith("/Charge/Public/ProcessPayment/2") -> {
                    val request = JSONObject(exchange.requestBody.reader().readText())
                    requests.add(request)
                    200 to process(request).toString()
                }
                path == "/3ds" -> 200 to page("Y", "N")
                path == "/dcc" -> 200 to page("EUR", "USD")
                else -> 404 to ""
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun process(request: JSONObject): JSONObject {
        val dna = JSONObject(String(Base64.getDecoder().decode(request.getString("formToken"))))
        val amount = dna.getLong("amount")
        val currency = dna.getString("currency")
        val pan = request.optString("pan")
        if (request.has("paymentMethodToken")) {
            return paid(dna, amount, currency)
        }
        return when {
            !isLuhnValid(pan) -> error("INVALID_CARD", "Invalid card number")
            isExpired(request.optString("expiryDate")) -> error("CARD_EXPIRED", "Card expired")
            pan == "4000000000000002" -> error("CARD_REFUSED", "Card refused")
            pan == "4000000000000010" -> when (request.optString("instructionResult")) {
                "" -> success(JSONObject().put("instruction", JSONObject().put("url", url + "3ds")))
                "Y" -> paid(dna, amount, currency)
                else -> error("AUTHENTICATION_FAILED", "Authentication failed")
            }
            pan == "4000000000000028" -> when (val dccCurrency = request.optString("dccCurrency")) {
                "" -> success(JSONObject().put("redirect", JSONObject().put("url", url + "dcc")))
                currency -> paid(dna, amount, currency)
                else -> paid(dna, amount * 11 / 10, dccCurrency)
            }
            pan == "4000000000000036" -> error("ISSUER_UNAVAILABLE", "Issuer unavailable")
            else -> paid(dna, amount, currency, withToken = request.optString("doRegister") == "true" || amount == 0L)
        }
    }

    private fun paid(dna: JSONObject, amount: Long, currency: String, withToken: Boolean = false) = success(
        JSONObject()
            .put("orderStatus", if (amount == 0L) "REGISTERED" else "PAID")
            .put("orderId", dna.optString("orderId", null))
            .put("amount", amount)
            .put("currency", currency)
            .put("transactionId", UUID.randomUUID().toString())
            .put("paymentMethodToken", if (withToken) UUID.randomUUID().toString() else null)
    )

    private fun success(answer: JSONObject) = JSONObject().put("status", "SUCCESS").put("answer", answer)

    private fun error(errorCode: String, errorMessage: String) = JSONObject()
        .put("status", "ERROR")
        .put("answer", JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage))

    private fun isLuhnValid(pan: String) = pan.length in 13..19 && pan.all { it.isDigit() } &&
        pan.reversed().mapIndexed { index, char -> (char - '0') * (index % 2 + 1) }.sumOf { it / 10 + it % 10 } % 10 == 0

    private fun isExpired(expiryDate: String) = runCatching {
        val (month, year) = expiryDate.split("/").map { it.toInt() }
        YearMonth.of(2000 + year, month).isBefore(YearMonth.now())
    }.getOrDefault(true)

    private fun page(vararg results: String) = "<html><body>" +
        results.joinToString("") { "<button onclick=\"PaymentSdk.onResult('$it')\">$it</button>" } +
        "</body></html>"
}
