/*
 * Wraps one lazily opened default Realm. Every save runs a single transaction with insertOrUpdate,
 * reads take the first matching record, and the clear methods delete whole classes. Clearing
 * removes card classes only, so reading history and sign-ins survive it.
 */
package fr.belneria.utils

import fr.belneria.StradaApp
import fr.belneria.models.CardDownload
import fr.belneria.models.CardDriverActivity
import fr.belneria.models.CardIdentification
import fr.belneria.models.CardVehiclesUsed
import fr.belneria.models.LectureHistory
import fr.belneria.models.LoginHistory
import io.realm.Realm
import io.realm.RealmObject

/** The phone's local data: the last card read, the reading history and the sign-ins. */
object RealmManager {

    /**
     * Opened on first use and then reused by every call; a Realm instance belongs to the thread
     * that opened it.
     */
    private var realm: Realm? = null

    private fun db() = realm ?: open()

    fun open(): Realm = Realm.getDefaultInstance().also { realm = it }

    private fun save(obj: RealmObject?) {
        // A null object is skipped, and no transaction is started for it.
        if (obj != null) db().executeTransaction { it.insertOrUpdate(obj) }
    }

    fun saveCardIdentification(cardIdentification: CardIdentification?) = save(cardIdentification)

    fun getCardIdentification() = db().where(CardIdentification::class.java).findFirst()

    fun saveCardDriverActivity(cardDriverActivity: CardDriverActivity?) = save(cardDriverActivity)

    fun saveCardVehiclesUsed(cardVehiclesUsed: CardVehiclesUsed?) = save(cardVehiclesUsed)

    fun saveCardDownload(cardDownload: CardDownload?) = save(cardDownload)

    fun updateCardDownload(date: String) {
        db().executeTransaction { realm ->
            val cardDownload = realm.where(CardDownload::class.java).findFirst() ?: CardDownload()
            // cardDownload is the stored record, or a new one when none is stored, so the date is
            // set either way.
            cardDownload.date = date
            realm.insertOrUpdate(cardDownload)
        }
    }

    /** Removes the stored card data, before another card is saved. */
    fun clearCard() {
        // All four deletes share one transaction, so they land together or not at all.
        db().executeTransaction {
            it.delete(CardIdentification::class.java)
            it.delete(CardDownload::class.java)
            it.delete(CardDriverActivity::class.java)
            it.delete(CardVehiclesUsed::class.java)
        }
    }

    fun clearActivitiesAndVehicule() {
        db().executeTransaction {
            it.delete(CardDriverActivity::class.java)
            it.delete(CardVehiclesUsed::class.java)
        }
    }

    /** At a new sign-in: wipes the card data, keeps the reading and sign-in records. */
    fun clear() = clearCard()

    fun saveHistory(lectureHistory: LectureHistory) = save(lectureHistory)

    fun saveOrUpdateHistory(lectureHistory: LectureHistory) = save(lectureHistory)

    /** The readings of the driver with this id, i.e. those carrying the email saved for that id. */
    fun loadHistoryByUser(id: String?): List<LectureHistory> {
        val user = StradaApp.getInstance()!!.user
        // Returns an empty list unless id is the signed-in user's id; for that user, history is
        // matched by email, so readings saved with an empty email are not returned.
        if (id == null || user.id != id) return emptyList()
        return db().where(LectureHistory::class.java).equalTo("email", user.email).findAll()
    }

    fun saveLoginHistory(loginHistory: LoginHistory) = save(loginHistory)

    /**
     * True when any sign-in record has an id other than this one.
     */
    fun isAppLoginHistoryContainTwoUsers(id: String?) =
        db().where(LoginHistory::class.java).notEqualTo("id", id).findFirst() != null
}
