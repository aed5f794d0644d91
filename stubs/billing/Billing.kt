/*
 * Stand-in for the app store's billing service, which no registry here serves. There is no store behind it: every
 * purchase answers unpaid.
 */
package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper

object Billing {
    private var paid = false

    /** Asks to buy [sku]; [onResult] learns on the main thread, as from a store, whether it was paid. */
    fun purchase(activity: Activity, sku: String, onResult: (paid: Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { onResult(paid) }
    }
}
