package fr.belneria.models.stripe

/** Stripe list of subscriptions. */
data class ResponseGetSubscriptions(
    val data: List<Subscription>? = null
)
