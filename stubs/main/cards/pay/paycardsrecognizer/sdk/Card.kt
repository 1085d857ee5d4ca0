// Stand-in for the card scanner library, which no registry serves: the card that a scan gives.
package cards.pay.paycardsrecognizer.sdk

import android.os.Parcel
import android.os.Parcelable

/**
 * expirationDate is "MM/yy".
 */
class Card(val cardNumber: String, val cardHolderName: String?, val expirationDate: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cardNumber)
        dest.writeString(cardHolderName)
        dest.writeString(expirationDate)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Card> {
        override fun createFromParcel(source: Parcel) = Card(source.readString()!!, source.readString(), source.readString())

        override fun newArray(size: Int) = arrayOfNulls<Card>(size)
    }
}
