/*
 * Checks MainActivity under Robolectric: which header views show on each page, what the buttons
 * and menu open, and that settings persist through SharedPreferencesUtils. JUnit makes a new
 * instance for each test, so each test gets its own freshly set-up activity in home. Clicks, menu
 * actions and back presses all run the main looper afterwards through idle, so page changes and
 * dialogs are in place before the next assertion. state reads six header visibilities in a fixed
 * order, which the expected lists follow.
 */
package fr.belneria.screens.home

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.CompoundButton
import android.widget.TextView
import fr.belneria.R
import fr.belneria.StradaApp
import fr.belneria.models.CardIdentification
import fr.belneria.models.CardNumber
import fr.belneria.screens.UnderConstractionActivity
import fr.belneria.screens.infos_personnelles.InfoPersonnellesActivity
import fr.belneria.utils.RealmManager
import fr.belneria.utils.SharedPreferencesUtils as Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun state() = listOf(R.id.imgLogo, R.id.txttitle, R.id.dropdown, R.id.rlIcon, R.id.btnReadCard, R.id.floatingActionButtonSettings)
        .map { home.findViewById<View>(it).visibility }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) = home.findViewById<View>(id).performClick().also { idle() }
    private fun opened() = shadowOf(home).nextStartedActivity.component!!.className
    private fun back() = home.onBackPressedDispatcher.onBackPressed().also { idle() }
    /**
     * Opens the popup from the icon, runs the item and returns the activity it started, or null
     * when the item only changes the page.
     */
    private fun menu(item: Int) = click(R.id.rlIcon).let {
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        idle()
        shadowOf(home).nextStartedActivity
    }

    // Home bar, its buttons, the Documents and About entries, back restoring the home bar.
    @Test
    fun homeBarAndMenu() {
        val atHome = state()
        // Order: logo, title, dropdown, icon, read button, settings button; only the title is
        // hidden at home.
        assertEquals(listOf(VISIBLE, GONE, VISIBLE, VISIBLE, VISIBLE, VISIBLE), atHome)
        click(R.id.btnReadCard)
        assertEquals(ReaderActivityKotlin::class.java.name, opened())
        click(R.id.dropdown)
        assertEquals(UnderConstractionActivity::class.java.name, opened())
        menu(R.id.menuDocuments)
        assertEquals("Document", home.text(R.id.txttitle))
        back()
        assertEquals(atHome, state())
        menu(R.id.menuAbout)
        // The About page shows its title and the version name.
        assertEquals("À propos" to "3.0.4", home.text(R.id.txttitle) to home.text(R.id.txtVersionName))
        // On About the logo and read button are gone, the title shows, and the dropdown, icon and
        // settings button keep their space but are hidden.
        assertEquals(listOf(GONE, VISIBLE, INVISIBLE, INVISIBLE, GONE, INVISIBLE), state())
        back()
        assertEquals(atHome, state())
    }

    // Personal info from the menu, with the stored card's number and name or none; back closes it.
    @Test
    fun personalInfo() {
        val none = menu(R.id.menuInfos)
        // With no stored card the intent carries no extras at all.
        assertEquals(InfoPersonnellesActivity::class.java.name to null, none.component!!.className to none.extras)
        val empty = Robolectric.buildActivity(InfoPersonnellesActivity::class.java, none).setup().get()
        assertEquals("", empty.text(R.id.inputNom) + empty.text(R.id.inputNumeroCarte))
        RealmManager.saveCardIdentification(CardIdentification(CardNumber("F1000000000001")))
        (home.application as StradaApp).saveUserName("DUPONT;JEAN", "F1000000000001")
        // The name was saved as surname;first name; the intent carries it with a space, DUPONT
        // JEAN, and the screen splits it into two fields.
        val full = menu(R.id.menuInfos)
        assertEquals("F1000000000001" to "DUPONT JEAN", full.getStringExtra("numeroCarte") to full.getStringExtra("userName"))
        val info = Robolectric.buildActivity(InfoPersonnellesActivity::class.java, full).setup().get()
        assertEquals(listOf("DUPONT", "JEAN", "F1000000000001"), listOf(R.id.inputNom, R.id.inputPrénom, R.id.inputNumeroCarte).map { info.text(it) })
        info.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(info.isFinishing)
    }

    // Settings show the saved values, save each change at once and show it when reopened.
    @Test
    fun settingsSavedAndReadBack() {
        // Only the start is set beforehand; the end shows 06:00 without being set.
        Prefs.setNightStart("22:30")
        click(R.id.floatingActionButtonSettings)
        assertEquals(listOf("Paramètres", "22:30", "06:00"), listOf(R.id.txttitle, R.id.txtNightStart, R.id.txtNightEnd).map { home.text(it) })
        for ((id, time) in listOf(R.id.txtNightStart to "09:05", R.id.txtNightEnd to "23:00")) {
            click(id)
            val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
            // "09:05" gives hour 9 and minute 5.
            dialog.updateTime(time.take(2).toInt(), time.takeLast(2).toInt())
            // Confirms as if OK were pressed; the screen must then show the time at once.
            dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            assertEquals(time, home.text(id))
        }
        // The checkbox click turns the dispatcher popup off, so it was on before; choosing decimal
        // turns HH:MM mode off.
        click(R.id.checkPopupDispatcher)
        click(R.id.decimalRadio)
        assertEquals(listOf("09:05", "23:00", false, false), listOf(Prefs.getNightStart(), Prefs.getNightEnd(), Prefs.isPopupShowDispatcherFile(), Prefs.isTimeModeHHMM()))
        // Leaving and reopening settings rebuilds the page from the saved values.
        back()
        click(R.id.floatingActionButtonSettings)
        assertEquals(listOf("09:05", "23:00"), listOf(R.id.txtNightStart, R.id.txtNightEnd).map { home.text(it) })
        val checked = listOf(R.id.checkPopupDispatcher, R.id.hhmmRadio, R.id.decimalRadio)
        assertEquals(listOf(false, false, true), checked.map { home.findViewById<CompoundButton>(it).isChecked })
    }
}
