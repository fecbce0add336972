/*
 * Object tree of a driver card's identification: the card number sits under CardIdentification,
 * and the holder's surname and first name under DriverCardHolderIdentification. Only
 * CardIdentification extends RealmObject. OtpActivity saves it, and MainActivity reads the driver
 * identification back through it.
 */
package fr.belneria.models

import io.realm.RealmObject

/** Identification file (0520) of a driver card. */
class Identification(
    private val cardIdentification: CardIdentification,
    private val driverCardHolderIdentification: DriverCardHolderIdentification
) {
    fun getCardIdentification() = cardIdentification

    fun getDriverCardHolderIdentification() = driverCardHolderIdentification
}

open class CardIdentification(private var cardNumber: CardNumber? = null) : RealmObject() {
    fun getCardNumber() = cardNumber
}

class CardNumber(private var driverIdentification: String? = null) {
    fun getDriverIdentification() = driverIdentification
}

class DriverCardHolderIdentification(private val cardHolderName: CardHolderName) {
    fun getCardHolderName() = cardHolderName
}

class CardHolderName(private val holderSurname: String, private val holderFirstName: String) {
    fun getHolderSurname() = holderSurname

    fun getHolderFirstName() = holderFirstName
}
