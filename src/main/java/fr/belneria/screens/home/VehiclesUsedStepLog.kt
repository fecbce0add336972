/*
 * Runs on the UI thread after the vehicles-used file is read, rewriting its log entry with the
 * read's status and moving the bar to 72%.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class VehiclesUsedStepLog(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
    try {
        // Relies on VehiclesUsedStepStart having added the entry. On an empty list set(-1) throws, and the 72%
        // update is skipped.
        if(SharedPreferencesUtils.isLoggingEnabled()) {
            // Replaces the last step entry with the updated status
            log.readingCardSteps.set(log.readingCardSteps.size-1,"TACHO Vehicles Used : $status");
            // The whole log is written again under uniqueId.
            databaseRef.child(uniqueId).setValue(log)
        }
        progressBar!!.setProgress(72f, false)
    }catch (e : Exception){}

}
}
}
