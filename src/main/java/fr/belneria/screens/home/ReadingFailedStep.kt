/*
 * Runs on the UI thread when reading fails: re-enables back, swaps the progress bar for the state
 * image and sets the use_driver_card state, ignoring any error.
 */
package fr.belneria.screens.home

import android.view.View.INVISIBLE
import android.view.View.VISIBLE

internal class ReadingFailedStep(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
// Back is re-enabled outside the try, so a missing view cannot leave it disabled.
btnBack!!.isEnabled = true
try {
    progressBar!!.visibility = INVISIBLE
    imageViewState!!.visibility = VISIBLE
    ReaderActivityKotlin.setState(this, ReaderActivityKotlin.State.use_driver_card)
} catch (e: Exception) {
}
}
}
}
