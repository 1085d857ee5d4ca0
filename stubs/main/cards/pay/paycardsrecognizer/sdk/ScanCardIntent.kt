// Stand-in for the card scanner library, which no registry serves: a camera device is not rebuilt.
// The intent names the scanner screen, which the host app would declare; the result comes back
// under "RESULT_PAYCARDS_CARD".
package cards.pay.paycardsrecognizer.sdk

import android.content.Context
import android.content.Intent

class ScanCardIntent {

    class Builder(private val context: Context?) {

        fun build() = Intent().setClassName(context!!.packageName, "cards.pay.paycardsrecognizer.sdk.ui.ScanCardActivity")
    }
}
