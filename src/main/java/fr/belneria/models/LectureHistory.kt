/*
 * Realm record of one card file read, keyed by its path, with the card number and email it belongs
 * to.
 */
package fr.belneria.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One card file read on this phone; its key is the file's path, its date a Date.toString().
 * Sorted newest first.
 */
open class LectureHistory(
    @PrimaryKey var file: String = "",
    var cardNumber: String? = null,
    var date: String = "",
    var email: String = ""
) : RealmObject(), Comparable<LectureHistory> {

    var sentedToTFD = false

    override fun compareTo(other: LectureHistory) = other.time().compareTo(time())

    /**
     * Parses the Date.toString() form in Locale.US; an unparsable date counts as 0, so that entry
     * sorts last.
     */
    private fun time() = try {
        SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date)!!.time
    } catch (e: Exception) {
        0L
    }
}
