package fr.belneria.models.stripe

import com.google.gson.annotations.SerializedName

/** A Stripe price; also the items of ResponseGetProductsAndPrice.prices (no product there). */
data class Price(
    val id: String? = null,
    val product: String? = null,
    @SerializedName("unit_amount") val unitAmount: Long? = null,
    val currency: String? = null
)
