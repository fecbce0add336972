/*
 * Runnable opening a reading. It closes a send dialog left from the previous read, and the loader,
 * then sets the bar to 2%. When logging is on, it records the start date and the ICC step. Finally
 * it shows the reading text and bar in place of the state image.
 */
package fr.belneria.screens.home

import android.view.View.INVISIBLE
import android.view.View.VISIBLE

import fr.belneria.R
import fr.belneria.utils.SharedPreferencesUtils

import java.util.Date

internal class IccStepLog(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
try {
    // Starting a read closes any open confirmation dialog and the loader. Any failure, such as a
    // null view, silently aborts the remaining steps.
    if (dialogConfirmationEnvoie != null) {
           dialogConfirmationEnvoie!!.dismiss()
       }
       loader.dismiss()
    progressBar!!.setProgress(2f, false)
    if(SharedPreferencesUtils.isLoggingEnabled()) {
        // The log is written once with the start date, then again after the ICC step is added.
        log.startDate = Date().toString()
        databaseRef.child(uniqueId).setValue(log)
        log.readingCardSteps.add("ICC : $status");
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
