/*
 * Stripe payment intent; amount is in the smallest currency unit, and client_secret is mapped from
 * its snake_case name.
 */
package fr.belneria.models.stripe

import com.google.gson.annotations.SerializedName

data class PaiementIntent(
    val id: String? = null,
    val status: String? = null,
    val amount: Long? = null,
    val currency: String? = null,
    @SerializedName("client_secret") val clientSecret: String? = null
)
