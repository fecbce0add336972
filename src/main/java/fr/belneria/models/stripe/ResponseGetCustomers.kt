package fr.belneria.models.stripe

/** Stripe list of customers. */
data class ResponseGetCustomers(
    val data: List<Customer>? = null
)
