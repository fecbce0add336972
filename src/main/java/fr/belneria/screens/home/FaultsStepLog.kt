/*
 * Runnable for the faults step: when logging is on, it appends the faults status to the reading
 * steps and rewrites the whole log under uniqueId.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class FaultsStepLog(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
    try {
        if(SharedPreferencesUtils.isLoggingEnabled()) {
            log.readingCardSteps.add("TACHO Faults Data : $status");
            databaseRef.child(uniqueId).setValue(log)
        }
        // 45% marks the faults step. Logging or view failures are skipped silently.
        progressBar!!.setProgress(45f, false)
    }catch (e : Exception){}
}
}
}
