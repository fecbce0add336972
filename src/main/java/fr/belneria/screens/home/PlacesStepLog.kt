/*
 * Runnable for the places step: it appends the status current when it runs and rewrites the whole
 * log node. Any exception is swallowed.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class PlacesStepLog(private val activity: ReaderActivityKotlin) : Runnable {

override fun run() {
with(activity) {
    // Only logs the places step. Progress stays where the previous step left it.
    try {
        if(SharedPreferencesUtils.isLoggingEnabled()) {
            log.readingCardSteps.add("TACHO Places : $status");
            databaseRef.child(uniqueId).setValue(log)
        }
    }catch (e : Exception){}

}
}
}
