/*
 * Stripe product read from JSON; any absent field stays null.
 */
package fr.belneria.models.stripe

data class Product(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null
)
