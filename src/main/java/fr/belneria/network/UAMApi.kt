/*
 * Declares the fleet service's driver and user-photo endpoints as suspend functions, with a
 * companion factory that builds their client. HTTP error statuses come back as Response values for
 * the caller to inspect, while I/O failures still throw. create() uses 120-second timeouts, a
 * lenient Gson converter followed by a scalars converter, and one body logger that redacts
 * Authorization. The token is passed with each call.
 */
package fr.belneria.network

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import fr.belneria.models.RequestUpdateProfileDriver
import fr.belneria.models.ResponseGetListDrivers
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

interface UAMApi {

    /**
     * Search is sent as a query parameter, and the token is the full Authorization header value.
     */
    @GET("api/ua/Driver")
    suspend fun getListDrivers(
        @Query("Search") search: String,
        @Header("Authorization") token: String
    ): Response<ResponseGetListDrivers>

    @PUT("api/ua/Driver/Update")
    suspend fun updateDriver(
        @Body requestUpdateProfileDriver: RequestUpdateProfileDriver,
        @Header("Authorization") token: String
    ): Response<ResponseBody>

    // region Driver Update Photo
    @Multipart
    @POST("api/ua/v2/User/Photo")
    suspend fun updateDriverPhoto(
        @Part image: MultipartBody.Part,
        @Part("UserId") userId: RequestBody,
        @Header("Authorization") token: String
    ): Response<ResponseBody>

    // region Driver Delete Photo
    @HTTP(method = "DELETE", path =  "api/ua/v2/User/Photo", hasBody = true)
    suspend fun deleteDriverPhoto(
        @Body jsonObject: JsonObject,
        @Header("Authorization") token: String
    ): Response<ResponseBody>

    // endregion

    /**
     * Factory class for creating instances of UAMApi.
     */
    companion object Factory {
        private const val TAG = "ServiceGenerator"
        // Used only when the strada.fleet.url system property is unset, which is the same property
        // StradaApiFactory reads.
        const val BASE_URL = "https://api.fleet-service.example/"

        /**
         * Create a new instance of UAMApi.
         */
        fun create(): UAMApi {
            val gson = GsonBuilder()
                .setLenient()
                .create()

            val builder = OkHttpClient.Builder()
            // All three timeouts are raised to two minutes, which also covers the multipart photo
            // upload.
            builder.connectTimeout(120, TimeUnit.SECONDS)
            builder.readTimeout(120, TimeUnit.SECONDS)
            builder.writeTimeout(120, TimeUnit.SECONDS)
            // This factory adds only an application-level logger, so each call is logged once,
            // with Authorization redacted below.
            builder.addInterceptor(httpLoggingInterceptor())

            // Retrofit asks the converter factories in the order they were added and uses the
            // first one that accepts a type.
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(System.getProperty("strada.fleet.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())

            val client = builder.build()

            // Each create() makes its own client and connection pool, so keeping one UAMApi
            // instance lets calls reuse connections.
            val retrofit = retrofitBuilder.client(client).build()

            return retrofit.create(UAMApi::class.java)
        }

        private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
            val interceptor =
                HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                    override fun log(message: String) {
                        Log.d(TAG, "log: http log: $message")
                    }
                })
            interceptor.level = HttpLoggingInterceptor.Level.BODY
            // keep the bearer token out of the logs
            interceptor.redactHeader("Authorization")
            return interceptor
        }
    }
}
