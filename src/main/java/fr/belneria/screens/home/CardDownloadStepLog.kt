/*
 * When logging is enabled, appends the card download step and the activity's current status to the
 * reading log, then saves the whole log under uniqueId; exceptions are swallowed.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class CardDownloadStepLog(private val task: ReaderStartTask?) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task?.getActivity()?.log?.readingCardSteps?.add("TACHO Card Download : ${task.getActivity().status}")
                task?.getActivity()?.databaseRef?.child(task.getActivity().uniqueId)?.setValue(task.getActivity().log)
            }
        } catch (e: Exception) {
        }
    }
}
