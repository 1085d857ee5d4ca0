/*
 * Lets a fragment hand 3DS, redirect and receipt content on to be loaded.
 */
package com.ixleria.sdk.view

interface FragmentCallback {

    fun load3DS(instruction: String)

    fun loadRedirect(answer: String)

    fun loadReceipt(response: String)
}
