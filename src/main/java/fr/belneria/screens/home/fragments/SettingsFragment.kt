/*
 * Settings screen. On view creation it retitles the hosting MainActivity and hides its logo,
 * dropdown, icon, settings button and read-card button. It then fills each control from
 * SharedPreferencesUtils before attaching that control's listener.
 */
package fr.belneria.screens.home.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import fr.belneria.R
import fr.belneria.screens.home.MainActivity
import fr.belneria.utils.LocaleHelper
import fr.belneria.utils.SharedPreferencesUtils

/** Night period, dispatcher-file popup and time display mode, each saved when changed. */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be MainActivity; any other host throws ClassCastException here.
        val main = activity as MainActivity
        main.findViewById<TextView>(R.id.txttitle).setText(R.string.parametres)
        main.findViewById<View>(R.id.txttitle).visibility = View.VISIBLE
        main.findViewById<View>(R.id.imgLogo).visibility = View.GONE
        // INVISIBLE keeps these views' space in the layout, unlike the GONE used for the logo and
        // read-card button.
        for (id in intArrayOf(R.id.dropdown, R.id.rlIcon, R.id.floatingActionButtonSettings)) {
            main.findViewById<View>(id).visibility = View.INVISIBLE
        }
        main.findViewById<View>(R.id.btnReadCard).visibility = View.GONE

        view.findViewById<TextView>(R.id.txtNightStart).apply {
            // Defaults to 21:00 when nothing is saved, and to 06:00 for the end below.
            text = SharedPreferencesUtils.getNightStart()
            setOnClickListener(NightStartClickListener(this@SettingsFragment))
        }
        view.findViewById<TextView>(R.id.txtNightEnd).apply {
            text = SharedPreferencesUtils.getNightEnd()
            setOnClickListener(NightEndClickListener(this@SettingsFragment))
        }
        view.findViewById<CheckBox>(R.id.checkPopupDispatcher).apply {
            // The saved state is applied before the listener is attached, so loading it does not
            // fire the listener as a change.
            isChecked = SharedPreferencesUtils.isPopupShowDispatcherFile()
            setOnCheckedChangeListener(PopupShowDispatcherListener)
        }
        view.findViewById<RadioGroup>(R.id.radioTimeMode).apply {
            // Checked before setOnCheckedChangeListener for the same reason; true picks the hh:mm
            // radio, false the decimal one, and the default is true.
            check(if (SharedPreferencesUtils.isTimeModeHHMM()) R.id.hhmmRadio else R.id.decimalRadio)
            setOnCheckedChangeListener(TimeModeCheckListener)
        }
    }

    override fun onAttach(context: Context) {
        // LocaleHelper.onAttach also sets the JVM default locale to the saved language before the
        // fragment attaches.
        super.onAttach(LocaleHelper.onAttach(context))
    }
}
