package fr.belneria.models

/** Answer of GET strada.json (Webservices.getCard). */
data class Json4Kotlin_Base(
    val cardNumber: String? = null
)
