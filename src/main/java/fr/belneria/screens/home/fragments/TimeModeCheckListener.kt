/*
 * Saves true when the checked radio button is hhmmRadio; any other checked id saves false.
 */
package fr.belneria.screens.home.fragments

import android.widget.RadioGroup
import fr.belneria.R
import fr.belneria.utils.SharedPreferencesUtils

object TimeModeCheckListener : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(radioGroup: RadioGroup, id: Int) {
        SharedPreferencesUtils.setTimeModeHHMM(id == R.id.hhmmRadio)
    }
}
