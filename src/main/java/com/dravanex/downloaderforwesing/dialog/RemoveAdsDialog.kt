/*
 * Shows a dialog that can't be cancelled, offering two ways to remove ads. Each button dismisses
 * the dialog and then calls the matching RemoveEvent callback, while the close icon only
 * dismisses.
 */
package com.dravanex.downloaderforwesing.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import com.dravanex.downloaderforwesing.R

class RemoveAdsDialog(context: Context, val removeEvent: RemoveEvent) : Dialog(context) {

    lateinit var closeImageView: ImageView
    lateinit var removeCompletelyButton: Button
    lateinit var removeTenButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps are ignored, so the close icon or a button is the only way
        // out.
        setCancelable(false)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_remove_ads)
        // Swaps the default window background for a transparent one, so only the layout's own
        // background shows.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        initViews()
    }

    fun initViews() {
        closeImageView = findViewById(R.id.close)
        removeCompletelyButton = findViewById(R.id.remove_completely)
        removeTenButton = findViewById(R.id.remove_10)

        closeImageView.setOnClickListener { dismiss() }

        // The dialog is dismissed before the caller's callback runs.
        removeCompletelyButton.setOnClickListener {
            dismiss()
            removeEvent.removeCompletely()
        }

        removeTenButton.setOnClickListener {
            dismiss()
            removeEvent.removeTemporary()
        }
    }

    /**
     * The caller supplies this; removeTemporary is wired to the remove_10 button.
     */
    interface RemoveEvent {
        fun removeTemporary()
        fun removeCompletely()
    }

}
