package fr.belneria.models.stripe

/** One product of the fleet server's GET api/la/Stripe/GetStripeProductsList, with its prices. */
data class ResponseGetProductsAndPrice(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val prices: List<Price>? = null
)
