/*
 * When logging is enabled, appends the G2 card certificate step and the activity's status to the
 * reading log, then saves the log under uniqueId; exceptions are swallowed.
 */
package fr.belneria.screens.home

import fr.belneria.utils.SharedPreferencesUtils

internal class G2CardCertificateStepLog(private val task: ReaderStartTask?) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task?.getActivity()?.log?.readingCardSteps?.add("TACHOG2 Card Certificate : ${task.getActivity().status}")
                task?.getActivity()?.databaseRef?.child(task.getActivity().uniqueId)?.setValue(task.getActivity().log)
            }
        } catch (e: Exception) {
        }
    }
}
