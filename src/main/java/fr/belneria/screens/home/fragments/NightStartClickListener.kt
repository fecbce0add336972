/*
 * Opens a 24-hour time picker preset to the current time, and hands the chosen time to
 * NightStartTimeSetListener.
 */
package fr.belneria.screens.home.fragments

import android.app.TimePickerDialog
import android.view.View
import java.util.Calendar

class NightStartClickListener(internal val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Calendar.getInstance reads the current time in the default time zone.
        val c = Calendar.getInstance()
        val hour = c[Calendar.HOUR_OF_DAY]
        val minute = c[Calendar.MINUTE]

        val timePicker = TimePickerDialog(
            fragment.activity!!, NightStartTimeSetListener(this), hour, minute, true
        )
        timePicker.show()
    }
}
