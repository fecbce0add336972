/*
 * Runnable for the IC step. It sets the bar to 6%, and when logging is on it appends "IC" with the
 * activity's current status and rewrites the log. It then shows the reading text and bar.
 */
package fr.belneria.screens.home

import android.view.View.INVISIBLE
import android.view.View.VISIBLE

import fr.belneria.R
import fr.belneria.utils.SharedPreferencesUtils

internal class IcStepLog(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
try {
    // 6% follows the 2% set when reading started. The reading state and progress bar are shown
    // again in case they were hidden.
    progressBar!!.setProgress(6f, false)
    if(SharedPreferencesUtils.isLoggingEnabled()) {
        log.readingCardSteps.add("IC : $status");
        databaseRef.child(uniqueId).setValue(log)
    }
    textViewState!!.setText(R.string.state_reading)
    imageViewState!!.visibility = INVISIBLE
    progressBar!!.visibility = VISIBLE
}catch (e:Exception){

}
}
}
}
