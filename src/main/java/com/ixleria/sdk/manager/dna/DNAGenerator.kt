package com.ixleria.sdk.manager.dna

import android.util.Base64

import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.model.enum_.AppId
import com.ixleria.sdk.model.testCard.TestCard

import org.json.JSONArray
import org.json.JSONObject

object DNAGenerator {

    private val defaultFields = listOf("pan", "expiryDate", "securityCode")

    fun extractFormToken(serverResponse: String): String = invalidFormTokenOnFailure {
        JSONObject(serverResponse).getJSONObject("answer").getString("formToken")
    }

    fun generate(formToken: String): DNA = invalidFormTokenOnFailure {
        val json = JSONObject(String(Base64.decode(formToken, Base64.DEFAULT), Charsets.UTF_8))
        DNA(
            mode = json.getString("mode"),
            apiRestVersion = json.getString("apiRestVersion"),
            jSessionId = json.getString("jSessionId"),
            shopName = json.getString("shopName"),
            orderId = if (json.isNull("orderId")) null else json.getString("orderId"),
            amount = json.getLong("amount"),
            currency = json.getString("currency"),
            forceToken = json.optBoolean("forceToken"),
            categoryList = json.getJSONArray("categories").objects().map {
                Category(AppId.valueOf(it.getString("appId")), it.getString("label"), it.getJSONArray("brands").strings())
            },
            tokenList = json.optJSONArray("tokens").objects().map {
                Token(it.getString("token"), it.getString("brand"), it.getString("pan"))
            },
            fields = (json.optJSONArray("fields")?.strings() ?: defaultFields).map { Field(it) },
            testCards = json.optJSONArray("testCards").objects().map {
                TestCard(it.getString("label"), it.getString("brand"), it.getString("pan"), it.getString("expiryDate"), it.getString("securityCode"))
            }
        )
    }

    fun transformDNAByCategory(dna: DNA, category: Category): DNA = dna.copy(categoryList = listOf(category))

    private fun <T> invalidFormTokenOnFailure(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw LyraMobException(LyraMobException.ErrorType.INVALID_FORM_TOKEN, e)
    }

    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
}
