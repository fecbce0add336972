/*
 * Declares the fleet service's Stripe endpoints. A GET lists products with their prices, while
 * customer and subscription creation post a JSON object and read the reply as a string.
 */
package fr.belneria.network

import com.google.gson.JsonObject
import fr.belneria.models.stripe.ResponseGetProductsAndPrice
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface StradaApi {

    @GET("api/la/Stripe/GetStripeProductsList")
    fun getStripeProductsList(): Call<List<ResponseGetProductsAndPrice>>

    @POST("api/la/Stripe/CreateStripeSubscription")
    fun createAbonnement(@Body jsonObject: JsonObject): Call<String>

    @POST("api/la/Stripe/CreateStripeCustomer")
    fun createCustomer(@Body jsonObject: JsonObject): Call<String>
}
