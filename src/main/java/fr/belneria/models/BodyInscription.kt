package fr.belneria.models

/** Body of the driver sign-up request (Webservices.inscriptionUAM). */
data class BodyInscription(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null,
    val cardNumber: String? = null
)
