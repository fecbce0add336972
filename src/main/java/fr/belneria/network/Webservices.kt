/*
 * Declares the Retrofit HTTP API for fetching card data and for uploading, listing, downloading
 * and deleting files, and its companion builds the implementation. Most methods take the full
 * target URL through @Url and a ready-made Authorization header value, so the base URL only
 * matters for the relative paths getCard and the JSON fileSending. Methods returning Call must be
 * enqueued or executed by the caller, while suspend methods return Response so callers inspect the
 * status code inside a coroutine. create() combines a lenient Gson converter, a scalars converter,
 * a logging OkHttp client with two-minute timeouts and main-thread callbacks.
 */
package fr.belneria.network

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import fr.belneria.models.BodyInscription
import fr.belneria.models.Json4Kotlin_Base

import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface Webservices {

    /**
     * The relative path is resolved against the base URL, and Gson parses the reply into
     * Json4Kotlin_Base.
     */
    @GET("strada.json")
    fun getCard(
    ): Call<Json4Kotlin_Base>

    @Multipart
    @POST
    fun fileSending(
        @Url url: String, @Header("Authorization") token: String, @Part
        file: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * Overload of fileSending told apart by its parameters; the JsonObject is serialized as the
     * JSON request body by the Gson converter.
     */
    @POST("api/TachoFile")
    fun fileSending(
        @Body jsonObject: JsonObject, @Header("Authorization") token: String
    ): Call<ResponseBody>


    /**
     * As a suspend method returning Response, a non-2xx status does not throw and must be checked
     * through code(); I/O failures still throw.
     */
    @Multipart
    @POST
    suspend fun sendActivitie(
        @Url url: String, @Header("Authorization") token: String, @Part
        file: MultipartBody.Part
    ): Response<ResponseBody>

    @Multipart
    @POST
    suspend fun sendDocument(
        @Url url: String, @Header("Authorization") token: String, @Part
        file: MultipartBody.Part
    ): Response<ResponseBody>

    @POST
    fun inscriptionUAM(
        @Url url: String, @Body bodyInscription: BodyInscription, @Header("Authorization") token: String
    ): Call<ResponseBody>

    /**
     * fileName is appended as the query parameter fileName and URL-encoded by Retrofit.
     */
    @GET
    fun getActivitieFromServer(
        @Url url: String, @Header("Authorization") token: String,
        @Query("fileName") fileName : String
    ): Call<ResponseBody>

    @GET
    suspend fun getActivitieFromCloud(
        @Url url: String, @Header("Authorization") token: String,
        @Query("fileName") fileName : String
    ): Response<ResponseBody>

    @GET
    suspend fun getDocumentFromServer(
        @Url url: String, @Header("Authorization") token: String,
        @Query("fileName") fileName : String
    ): Response<ResponseBody>

    @GET
    fun getActivitiesFromServer(
        @Url url: String, @Header("Authorization") token: String
    ): Call<ResponseBody>


    /**
     * The file to delete is named only through the fileName query parameter.
     */
    @DELETE
    suspend fun deleteActivitiesFromServer(
        @Url url: String, @Header("Authorization") token: String,
        @Query("fileName") fileName : String
    ): Response<ResponseBody>

    @DELETE
    suspend fun deleteDocumentFromServer(
        @Url url: String, @Header("Authorization") token: String,
        @Query("fileName") fileName : String
    ): Response<ResponseBody>

    @Multipart
    @POST
    suspend fun suspendfileSending(
        @Url url: String, @Header("Authorization") token: String,
        @Part
        file: MultipartBody.Part
    ): Response<ResponseBody>

    companion object Factory {

        // Retrofit rejects a base URL without a trailing slash, so any replacement must keep it.
        val BASE_URL = "https://files-api.example/"

        private val TAG = "ServiceGenerator"

        // Routes each log line to Log.d under TAG.
        private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                Log.d(
                    TAG,
                    "log: http log: $message"
                )
            }
            // BODY level logs headers (Authorization redacted) and full request and response
            // bodies, uploads included, through Log.d.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            loggingInterceptor.redactHeader("Authorization")
            return loggingInterceptor
        }

        // Each call builds its own Gson, OkHttpClient and Retrofit, so separate instances do not
        // share a connection pool.
        fun create(): Webservices {

            // Lenient mode lets Gson accept input that strict JSON parsing would refuse, such as
            // unquoted names.
            val gson = GsonBuilder()
                .setLenient()
                .create()

            val client = OkHttpClient.Builder().apply {
                // Each timeout bounds one phase of the exchange, not the whole call.
                connectTimeout(120L, TimeUnit.SECONDS)
                readTimeout(120L, TimeUnit.SECONDS)
                writeTimeout(120L, TimeUnit.SECONDS)
                // As an application interceptor it sees each call once, before redirects or
                // retries.
                addInterceptor(httpLoggingInterceptor())
            }.build()

            // A system property named strada.files.url overrides BASE_URL when set. ResponseBody
            // results go through Retrofit's built-in converter; other types try the factories in
            // the order added.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("strada.files.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                // Callbacks on the main thread, on any host (Retrofit does so by itself on Android only).
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .client(client)
                .build()
                .create(Webservices::class.java)
        }
    }
}
