package fr.belneria.screens.auth

import android.app.Dialog
import android.view.View

/**
 * Click listener that dismisses the given dialog, if any.
 */
internal class DismissDialogClickListener(private val dialog: Dialog?) : View.OnClickListener {
    /**
     * A null dialog makes the click a no-op.
     */
    override fun onClick(v: View?) {
        if (dialog != null) {
            dialog.dismiss()
        }
    }
}
