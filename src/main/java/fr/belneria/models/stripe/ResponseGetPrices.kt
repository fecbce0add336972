package fr.belneria.models.stripe

/** Stripe list of prices. */
data class ResponseGetPrices(
    val data: List<Price>? = null
)
