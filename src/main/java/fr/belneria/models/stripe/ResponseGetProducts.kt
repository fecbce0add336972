package fr.belneria.models.stripe

/** Stripe list of products. */
data class ResponseGetProducts(
    val data: List<Product>? = null
)
