/*
 * Takes the time picked in the dialog opened by NightEndClickListener, shows it on the settings
 * screen and saves the same text as the night end time.
 */
package fr.belneria.screens.home.fragments

import android.app.TimePickerDialog
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatTextView
import fr.belneria.R
import fr.belneria.utils.SharedPreferencesUtils
import java.text.DecimalFormat
import java.text.NumberFormat

class NightEndTimeSetListener(private val clickListener: NightEndClickListener) :
    TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The "00" pattern pads to two digits, so 7 and 5 become "07:05".
        val formatter: NumberFormat = DecimalFormat("00")
        // The fragment must still have its view, or the non-null assertion throws.
        val txtNightEnd: AppCompatTextView =
            clickListener.fragment.view!!.findViewById(R.id.txtNightEnd)
        txtNightEnd.text = "${formatter.format(hourOfDay)}:${formatter.format(minute)}"

        SharedPreferencesUtils.setNightend("${formatter.format(hourOfDay)}:${formatter.format(minute)}")
    }
}
