package fr.belneria.models

/** Body of PUT api/ua/Driver/Update. */
data class RequestUpdateProfileDriver(
    val id: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null
)
