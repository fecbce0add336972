/*
 * Home screen. Buttons open the reader, the settings, a placeholder screen, and a popup menu for
 * personal info, documents and about. Fragments go into fragmentContainer through show, each one
 * on the back stack. When Back empties the stack, a listener restores the home title bar that
 * fragments may have changed.
 */
package fr.belneria.screens.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import fr.belneria.R
import fr.belneria.StradaApp
import fr.belneria.screens.UnderConstractionActivity
import fr.belneria.screens.home.fragments.AboutFragment
import fr.belneria.screens.home.fragments.SettingsFragment
import fr.belneria.screens.home.fragments.UnderConstraFragment
import fr.belneria.screens.infos_personnelles.InfoPersonnellesActivity
import fr.belneria.utils.RealmManager

/** Home: the title bar that the fragments set, and the fragment container. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.btnReadCard).setOnClickListener {
            startActivity(Intent(this, ReaderActivityKotlin::class.java))
        }
        findViewById<View>(R.id.floatingActionButtonSettings).setOnClickListener { show(SettingsFragment()) }
        findViewById<View>(R.id.dropdown).setOnClickListener {
            startActivity(Intent(this, UnderConstractionActivity::class.java))
        }
        findViewById<View>(R.id.rlIcon).setOnClickListener { showMenu(it) }
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) showHomeBar()
        }
        // Run once at start so the bar is in its home state before any fragment is shown.
        showHomeBar()
    }

    private fun showMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.inflate(R.menu.menu_home)
        // Every click returns true, marking it handled even for ids not listed.
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menuInfos -> openInfosPersonnelles()
                R.id.menuDocuments -> show(UnderConstraFragment())
                R.id.menuAbout -> show(AboutFragment())
            }
            true
        }
        menu.show()
    }

    private fun openInfosPersonnelles() {
        val intent = Intent(this, InfoPersonnellesActivity::class.java)
        // Null until a card with a number is stored; the holder name is then looked up under that
        // number.
        val numeroCarte = RealmManager.getCardIdentification()?.getCardNumber()?.getDriverIdentification()
        val userName = StradaApp.getInstance()!!.getUserName(numeroCarte)
        // Both extras are added only together; the stored "surname;first name" becomes "surname
        // first name" for display.
        if (numeroCarte != null && userName != null) {
            intent.putExtra("numeroCarte", numeroCarte).putExtra("userName", userName.replace(";", " "))
        }
        startActivity(intent)
    }

    private fun show(fragment: Fragment) {
        // replace plus addToBackStack: each call adds one entry, and popping them all triggers
        // showHomeBar.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment)
            .addToBackStack(null).commit()
    }

    /** The home state of the title bar: logo, menu, read button and settings, no title. */
    private fun showHomeBar() {
        // Sets every one of these bar views visible again and hides the title, whatever a fragment
        // changed.
        for (id in intArrayOf(R.id.rlTitle, R.id.imgLogo, R.id.dropdown, R.id.rlIcon, R.id.btnReadCard, R.id.floatingActionButtonSettings)) {
            findViewById<View>(id).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.txttitle).visibility = View.GONE
    }
}
