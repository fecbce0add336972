/*
 * When logging is enabled, records the control activity step with the activity's status and saves
 * the log under uniqueId; exceptions are swallowed.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class ControlActivityStepLog(private val task: ReaderStartTask?) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task?.getActivity()?.log?.readingCardSteps?.add("TACHO Control Activity Data : ${task.getActivity().status}")
                task?.getActivity()?.databaseRef?.child(task.getActivity().uniqueId)?.setValue(task.getActivity().log)
            }
            // The bar moves to 85 even with logging off; sibling steps use 35, 79 and 93.
            task?.getActivity()?.progressBar?.setProgress(85f, false)
        } catch (e: Exception) {
        }
    }
}
