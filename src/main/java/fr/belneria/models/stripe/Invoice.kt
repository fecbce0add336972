/*
 * Stripe invoice; amount_due is in the currency's smallest unit, and payment_intent holds that
 * intent's id.
 */
package fr.belneria.models.stripe

import com.google.gson.annotations.SerializedName

data class Invoice(
    val id: String? = null,
    val status: String? = null,
    @SerializedName("amount_due") val amountDue: Long? = null,
    val currency: String? = null,
    @SerializedName("payment_intent") val paymentIntent: String? = null
)
