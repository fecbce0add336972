/*
 * Takes the time picked in the dialog opened by NightStartClickListener, shows it on the settings
 * screen and saves the same text as the night start time.
 */
package fr.belneria.screens.home.fragments

import android.app.TimePickerDialog
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatTextView
import fr.belneria.R
import fr.belneria.utils.SharedPreferencesUtils
import java.text.DecimalFormat
import java.text.NumberFormat

class NightStartTimeSetListener(private val clickListener: NightStartClickListener) :
    TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The "00" pattern pads to two digits, so 9 and 0 become "09:00".
        val formatter: NumberFormat = DecimalFormat("00")
        // The fragment must still have its view, or the non-null assertion throws.
        val txtStartNight: AppCompatTextView =
            clickListener.fragment.view!!.findViewById(R.id.txtNightStart)
        txtStartNight.text = "${formatter.format(hourOfDay)}:${formatter.format(minute)}"

        // The stored value is the 24-hour "HH:mm" text shown in the label.
        SharedPreferencesUtils.setNightStart("${formatter.format(hourOfDay)}:${formatter.format(minute)}")
    }
}
