package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

import com.ixleria.sdk.model.testCard.TestCard

class TestCardPopup(
    private val context: Context,
    private val anchor: View,
    private val listener: TestCardListener,
    private val brandNames: List<String>,
    private val testCards: List<TestCard>,
) {
    fun openTestCardPopup() {
        val cards = testCards.filter { it.brand in brandNames }
        PopupMenu(context, anchor).apply {
            cards.forEachIndexed { index, card -> menu.add(Menu.NONE, index, index, "${card.label} ${card.pan}") }
            setOnMenuItemClickListener { item ->
                listener.testCardSelected(cards[item.itemId])
                true
            }
        }.show()
    }
}
