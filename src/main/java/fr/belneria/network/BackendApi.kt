/*
 * Declares the form-encoded calls to the payment backend. Each one sends the entries of its map as
 * form fields and returns the raw body, leaving parsing to the caller.
 */
package fr.belneria.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface BackendApi {

    @FormUrlEncoded
    @POST("ephemeral_keys")
    fun createEphemeralKey(
        @FieldMap apiVersionMap: HashMap<String, String>
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("create_payment_intent")
    fun createPaymentIntent(
        @FieldMap params: Map<String, String>
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("create_setup_intent")
    fun createSetupIntent(
        @FieldMap params: Map<String, String>
    ): Call<ResponseBody>
}
