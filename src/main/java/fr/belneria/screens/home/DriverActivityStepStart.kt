/*
 * Runnable starting the driver activity step: it logs the status if logging is on, then sets the
 * bar to 50%. Any exception, such as a null bar, is swallowed.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class DriverActivityStepStart(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
    try {
        // Adds the driver activity entry that DriverActivityStepLog later overwrites with the updated status.
        if(SharedPreferencesUtils.isLoggingEnabled()) {
            log.readingCardSteps.add("TACHO Driver Activity Data : $status");
            databaseRef.child(uniqueId).setValue(log)
        }
        progressBar!!.setProgress(50f, false)

    }catch (e : Exception){}

}
}
}
