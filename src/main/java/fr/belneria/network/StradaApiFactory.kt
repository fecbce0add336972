/*
 * Builds the StradaApi proxy for the fleet service, whose base URL comes from the strada.fleet.url
 * system property or a default. Each create() reads the id token once and bakes it into an
 * interceptor that adds a bearer Authorization header, so a token refreshed later needs a fresh
 * create(). Callbacks are posted to the Android main looper.
 */
package fr.belneria.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.GsonBuilder
import fr.belneria.utils.SharedPreferencesUtils
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class StradaApiFactory {
    private companion object {
        @Deprecated("This is just for sample to work properly. This timeout setting is not recommended on production code.")
        private const val TIMEOUT_SECONDS = 15L
    }

    /**
     * Read when the factory is constructed. It must end in '/' so that a relative path such as
     * api/la/Stripe/GetStripeProductsList resolves beneath it.
     */
    val backendUrl = System.getProperty("strada.fleet.url", "https://api.fleet-service.example/")

    fun create(): StradaApi {

        val logging = HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BODY)

        // The lambda below closes over this value, not over the preference itself.
        val idToken = SharedPreferencesUtils.getIdToken()

        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .addNetworkInterceptor(httpLoggingInterceptor())
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer $idToken")
                    .build()
                chain.proceed(request)
            }
            .build()

        val gson = GsonBuilder()
            .setLenient()
            .create()

        val apiInterface = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(backendUrl)
            // Callbacks on the main thread, on any host (Retrofit does so by itself on Android only).
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .client(client)
            .build()
            .create(StradaApi::class.java)

        return apiInterface
    }

    private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
        val interceptor =
            HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Log.d("StradaApiFactory", "log: http log: $message")
                }
            })
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        // keep the bearer token out of the logs
        interceptor.redactHeader("Authorization")
        return interceptor
    }

}
