/*
 * Builds a screen in code with a Pay button above a text view. Each click creates a new
 * EngineHandler and passes it the activity, which implements the LyraHandler callbacks. It also
 * passes the intent's "serverResponse" extra and an options map holding its "serverUrl" extra.
 * onSuccess shows the response string and onError shows the exception's errorCode.
 */
package com.ixleria.sdk.example

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.exception.LyraException

class MerchantActivity : FragmentActivity(), LyraHandler {

    lateinit var payButton: Button
    lateinit var outcome: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        payButton = Button(this).also { it.text = "Pay" }
        outcome = TextView(this)
        setContentView(LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL
            it.addView(payButton)
            it.addView(outcome)
        })
        payButton.setOnClickListener {
            // The !! throws a NullPointerException when the intent lacks "serverResponse". A
            // missing "serverUrl" is still put into the map, as a null value.
            EngineHandler(supportFragmentManager, this).process(
                intent.getStringExtra("serverResponse")!!,
                hashMapOf("serverUrl" to intent.getStringExtra("serverUrl"))
            )
        }
    }

    override fun onSuccess(response: String) {
        outcome.text = response
    }

    override fun onError(error: LyraException) {
        outcome.text = error.errorCode
    }
}
