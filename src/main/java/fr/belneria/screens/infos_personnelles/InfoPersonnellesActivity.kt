/*
 * Shows a cardholder's last name, first name and card number taken from intent extras, and sets up
 * the back arrow. The content view must be set before bindInfos and setupNavigation look up their
 * views.
 */
package fr.belneria.screens.infos_personnelles

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import fr.belneria.R

class InfoPersonnellesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_personnelles)
        bindInfos()
        setupNavigation()
    }

    private fun setupNavigation() {
        // Gestion du bouton retour
        findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
    }

    private fun bindInfos() {
        // The fields stay untouched unless both extras are present.
        if (intent.hasExtra("numeroCarte") && intent.hasExtra("userName")) {
            // Récupérer les données depuis l'intent
            val numeroCarte = intent.getStringExtra("numeroCarte")
            val userName = intent.getStringExtra("userName")

            // Remplir les champs
            val names = userName!!.split(" ")
            // The name is split on single spaces, so "Dupont Jean" gives nom "Dupont" and prénom
            // "Jean". A third word is dropped, and an empty name leaves nom empty.
            if (names.isNotEmpty()) {
                findViewById<TextView>(R.id.inputNom).text = names[0]
            }
            if (names.size > 1) {
                findViewById<TextView>(R.id.inputPrénom).text = names[1]
            }
            findViewById<TextView>(R.id.inputNumeroCarte).text = numeroCarte
        }
    }
}
