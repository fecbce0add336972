/*
 * When logging is enabled, records the driving licence step with the activity's status and saves
 * the log under uniqueId; exceptions are swallowed.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class DrivingLicenceStepLog(private val task: ReaderStartTask?) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task?.getActivity()?.log?.readingCardSteps?.add("TACHO Driving Licence Info : ${task.getActivity().status}")
                task?.getActivity()?.databaseRef?.child(task.getActivity().uniqueId)?.setValue(task.getActivity().log)
            }
            // The bar moves to 35 even with logging off; it is the lowest mark among the sibling
            // steps.
            task?.getActivity()?.progressBar?.setProgress(35f, false)
        } catch (e: Exception) {
        }
    }
}
