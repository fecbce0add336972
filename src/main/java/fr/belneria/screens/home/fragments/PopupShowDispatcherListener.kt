/*
 * Each time the button is toggled, its checked state is written to shared preferences, and all
 * callers share one object.
 */
package fr.belneria.screens.home.fragments

import android.widget.CompoundButton
import fr.belneria.utils.SharedPreferencesUtils

object PopupShowDispatcherListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        SharedPreferencesUtils.setPopupShowDispatcherFile(isChecked)
    }
}
