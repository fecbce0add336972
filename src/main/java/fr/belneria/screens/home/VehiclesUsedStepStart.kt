/*
 * Runs on the UI thread just before the vehicles-used file is read, logging an entry with the
 * current status and moving the bar to 65%.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class VehiclesUsedStepStart(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
    try {
        // Adds the vehicles-used entry that VehiclesUsedStepLog later overwrites with the updated status.
        if(SharedPreferencesUtils.isLoggingEnabled()) {
            log.readingCardSteps.add("TACHO Vehicles Used : $status");
            databaseRef.child(uniqueId).setValue(log)
        }
        progressBar!!.setProgress(65f, false)
    }catch (e : Exception){}

}
}
}
