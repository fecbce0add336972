/*
 * Plain holder, rewritten whole in the database by the step runnables, which add or update
 * readingCardSteps entries.
 */
package fr.belneria.models

/** The log of one card reading and its sending, written to the reading log database. */
class ReadingLog {
    var startDate: String? = null
    var endDate: String? = null
    var readingCardSteps: MutableList<String> = ArrayList()
    var messages: MutableList<String> = ArrayList()
    var sendMessages: MutableList<String> = ArrayList()
    var responseCodeTFD: String? = null
}
