/*
 * Stripe subscription; customer and latest_invoice hold ids, and cancelAtPeriodEnd stays null when
 * the field is absent.
 */
package fr.belneria.models.stripe

import com.google.gson.annotations.SerializedName

data class Subscription(
    val id: String? = null,
    val customer: String? = null,
    val status: String? = null,
    @SerializedName("cancel_at_period_end") val cancelAtPeriodEnd: Boolean? = null,
    @SerializedName("latest_invoice") val latestInvoice: String? = null
)
