package fr.belneria.models

/** One driver of the fleet server; email is var because a missing one is replaced by "". */
data class DriverItem(
    val id: String? = null,
    var email: String? = null,
    val phoneNumber: String? = null,
    val cardNumber: String? = null,
    val firstName: String? = null,
    val lastName: String? = null
)
