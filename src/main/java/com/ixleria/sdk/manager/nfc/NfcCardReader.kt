/*
 * Reads a contactless payment card's number, expiry date and holder name, and passes them to the
 * payment dialog. start shows either the activate-NFC layout or the tap-card layout. When NFC is
 * on, it also puts the activity in reader mode with this object as the callback. onTagDiscovered
 * then reads the card through IsoDepProvider, which feeds the EMV parser over IsoDep. On success
 * it switches to the UI thread to stop reader mode and fill the form.
 */
package com.ixleria.sdk.manager.nfc

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep

import com.github.devnied.emvnfccard.parser.EmvTemplate
import com.github.devnied.emvnfccard.parser.IProvider
import com.ixleria.sdk.view.PaymentDialogFragment

class NfcCardReader(private val paymentDialogFragment: PaymentDialogFragment) : NfcAdapter.ReaderCallback {

    /**
     * requireActivity throws unless the fragment is attached, so build this reader only while the
     * dialog is attached.
     */
    private val activity = paymentDialogFragment.requireActivity()
    /**
     * Null on devices without NFC; start treats that the same as NFC being switched off.
     */
    private val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)

    fun start() {
        if (nfcAdapter?.isEnabled != true) {
            paymentDialogFragment.displayPleaseActivateNfcLayout()
            return
        }
        paymentDialogFragment.displayTapYourCardNfcLayout()
        nfcAdapter.enableReaderMode(
            activity,
            this,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        )
    }

    /**
     * Called off the main thread. A card that can't be read leaves the overlay up for another tap.
     */
    override fun onTagDiscovered(tag: Tag) {
        val card = runCatching {
            IsoDep.get(tag).use { isoDep ->
                isoDep.connect()
                EmvTemplate.Builder()
                    .setProvider(IsoDepProvider(isoDep))
                    .setConfig(EmvTemplate.Config().setContactLess(true).setReadAllAids(true))
                    .build()
                    .readEmvCard()
            }
        }.getOrNull()
        // Any exception from connecting or reading gives a null card, so nothing changes and
        // reader mode stays on.
        val cardNumber = card?.cardNumber ?: return
        activity.runOnUiThread {
            nfcAdapter?.disableReaderMode(activity)
            paymentDialogFragment.fillCardData(cardNumber, card.expireDate, card.holderLastname)
        }
    }

    private class IsoDepProvider(private val isoDep: IsoDep) : IProvider {

        override fun transceive(command: ByteArray): ByteArray = isoDep.transceive(command)

        /**
         * NFC-A tags give historical bytes; when those are null, the NFC-B higher-layer response
         * is used instead.
         */
        override fun getAt(): ByteArray = isoDep.historicalBytes ?: isoDep.hiLayerResponse
    }
}
