package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

/**
 * Logs the specific conditions step and moves the progress bar to 93, even when logging is off.
 */
internal class SpecificConditionsStepLog(private val task: ReaderStartTask?) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task?.getActivity()?.log?.readingCardSteps?.add("TACHO Specific Conditions : ${task.getActivity().status}")
                task?.getActivity()?.databaseRef?.child(task.getActivity().uniqueId)?.setValue(task.getActivity().log)
            }
            task?.getActivity()?.progressBar?.setProgress(93f, false)
        } catch (e: Exception) {
        }
    }
}
