/*
 * Placeholder screen that only inflates the activity_under_constraction layout.
 */
package fr.belneria.screens

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import fr.belneria.R

class UnderConstractionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_constraction)
    }
}
