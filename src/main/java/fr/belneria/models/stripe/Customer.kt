/*
 * Stripe customer read from JSON; any absent field stays null.
 */
package fr.belneria.models.stripe

data class Customer(
    val id: String? = null,
    val name: String? = null,
    val email: String? = null
)
