/*
 * Declares direct calls to the Stripe REST API, whose responses Gson maps onto the
 * fr.belneria.models.stripe types. Writes are form-encoded, with nested fields in bracket notation
 * such as items[0][price], and reads pass their filters as query parameters. Every method takes
 * the Authorization value from its caller.
 */
package fr.belneria.network

import fr.belneria.models.stripe.Customer
import fr.belneria.models.stripe.Invoice
import fr.belneria.models.stripe.PaiementIntent
import fr.belneria.models.stripe.ResponseGetCustomers
import fr.belneria.models.stripe.ResponseGetPrices
import fr.belneria.models.stripe.ResponseGetProducts
import fr.belneria.models.stripe.ResponseGetSubscriptions
import fr.belneria.models.stripe.Subscription
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StripeApi {

    /**
     * country fills address[line1] and countryCode fills address[country], and driverId is stored
     * in the customer's metadata. Because driverId and token come after the defaulted locale,
     * Kotlin callers must name those later arguments to keep the fr default.
     */
    @FormUrlEncoded
    @POST("customers")
    fun createCustomer(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("description") description: String,
        @Field("address[line1]") country: String,
        @Field("address[country]") countryCode: String,
        @Field("preferred_locales[0]") preferredLocales: String = "fr",
        @Field("metadata[driverId]") driverId: String,
        @Header("Authorization") token: String
    ): Call<Customer>


    /**
     * Stripe lets a payment method become a customer's default only once it is attached, so this
     * call must come before setDefaultPaymentMethodToCustomer.
     */
    @FormUrlEncoded
    @POST("payment_methods/{payment_method_id}/attach")
    fun attachPaymentMethodToCustomer(
        @Path("payment_method_id") paymentMethodId: String,
        @Field("customer") customerId: String,
        @Header("Authorization") token: String
    ): Call<ResponseBody>

    /**
     * A POST to an existing customer updates only the fields sent, here
     * invoice_settings.default_payment_method.
     */
    @FormUrlEncoded
    @POST("customers/{customer_id}")
    fun setDefaultPaymentMethodToCustomer(
        @Path("customer_id") customerId: String,
        @Field("invoice_settings[default_payment_method]") paymentMethodId: String,
        @Header("Authorization") token: String
    ): Call<ResponseBody>

    @GET("payment_intents/{payment_intent_id}")
    fun getPaiementIntentById(
        @Path("payment_intent_id") paymentIntentId: String,
        @Header("Authorization") token: String
    ): Call<PaiementIntent>

    @GET("customers")
    fun getAllCustomers(
        @Header("Authorization") token: String
    ): Call<ResponseGetCustomers>

    /**
     * Stripe matches the email exactly and may return several customers that share it.
     */
    @GET("customers")
    fun getCustomersByEmail(
        @Query("email") email: String,
        @Header("Authorization") token: String
    ): Call<ResponseGetCustomers>

    @GET("products")
    fun getProducts(
        @Header("Authorization") token: String
    ): Call<ResponseGetProducts>

    @GET("prices")
    fun getPrices(
        @Query("product") product: String,
        @Header("Authorization") token: String
    ): Call<ResponseGetPrices>

    /**
     * All three filters are sent on every call, so the result lists only this customer's
     * subscriptions on this price with the given status.
     */
    @GET("subscriptions")
    fun getSubscritionsActiveByCustomer(
        @Query("status") status: String,
        @Query("price") price: String,
        @Query("customer") customer: String,
        @Header("Authorization") token: String
    ): Call<ResponseGetSubscriptions>

    @FormUrlEncoded
    @POST("subscriptions")
    fun createSubscription(
        @Field("customer") customer: String,
        @Field("items[0][price]") price: String,
        @Header("Authorization") token: String
    ): Call<Subscription>


    /**
     * Retrofit sends the Boolean as true or false. A value of true schedules cancellation for the
     * end of the current period, and false clears a scheduled one.
     */
    @FormUrlEncoded
    @POST("subscriptions/{subscription_id}")
    fun annulerAbonnement(
        @Path("subscription_id") subscriptionId: String,
        @Field("cancel_at_period_end") cancelAtPeriodEnd: Boolean,
        @Header("Authorization") token: String
    ): Call<Subscription>

    @GET("subscriptions/{subscription_id}")
    fun getSubscritionById(
        @Path("subscription_id") subscriptionId: String,
        @Header("Authorization") token: String
    ): Call<Subscription>

    @GET("invoices/{invoice_id}")
    fun getInvoiceById(
        @Path("invoice_id") invoiceId: String,
        @Header("Authorization") token: String
    ): Call<Invoice>

}
