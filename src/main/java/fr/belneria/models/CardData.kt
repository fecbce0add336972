/*
 * Realm records of the card files from the last read: the raw Driver_Activity and Vehicles_Used
 * bytes, and the download date. Only the activity record keeps the card id, through its own
 * accessors.
 */
package fr.belneria.models

import io.realm.RealmObject

/** Driver_Activity file (0504) of the card read, with the card it belongs to. */
open class CardDriverActivity(var data: ByteArray? = null) : RealmObject() {
    private var cardId: String? = null

    fun setCardId(cardId: String?) {
        this.cardId = cardId
    }

    fun getCardId() = cardId
}

/** Vehicles_Used file (0505) of the card read. */
open class CardVehiclesUsed(var data: ByteArray? = null) : RealmObject()

/** Card_Download file (050E): the last download date of the card. */
open class CardDownload(var date: String? = null) : RealmObject()
