/*
 * Runnable ending the driver activity step, which takes the bar from 50% to 63%. The log keeps a
 * single entry for this step, updated with the status current when this runs.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class DriverActivityStepLog(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
    try {
        // Relies on DriverActivityStepStart having added the entry. On an empty list set(-1) throws, and the 63%
        // update is skipped.
        if(SharedPreferencesUtils.isLoggingEnabled()) {
            // Replaces the last step entry with the updated status
            log.readingCardSteps.set(log.readingCardSteps.size-1,"TACHO Driver Activity Data : $status");
            databaseRef.child(uniqueId).setValue(log)
        }
        progressBar!!.setProgress(63f, false)
    }catch (e : Exception){}

}
}
}
