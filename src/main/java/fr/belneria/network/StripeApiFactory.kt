/*
 * Builds the StripeApi proxy, aimed at Stripe's v1 API unless the strada.stripe.url system
 * property names another base. Each create() makes a new OkHttp client with 15-second timeouts and
 * two body loggers, both of which redact Authorization, and binds a lenient Gson converter. The
 * key itself arrives with each call.
 */
package fr.belneria.network

import android.util.Log
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class StripeApiFactory {
    private companion object {
        @Deprecated("This is just for sample to work properly. This timeout setting is not recommended on production code.")
        private const val TIMEOUT_SECONDS = 15L
    }

    val backendUrl = System.getProperty("strada.stripe.url", "https://api.stripe.com/v1/")

    fun create(): StripeApi {

        val logging = HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BODY)
        // the Stripe key travels in this header; keep it out of the logs
        logging.redactHeader("Authorization")

        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .addNetworkInterceptor(httpLoggingInterceptor())
            .build()

        val gson = GsonBuilder()
            .setLenient()
            .create()

        val apiInterface = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(backendUrl)
            .client(client)
            .build()
            .create(StripeApi::class.java)

        return apiInterface
    }

    private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
        val interceptor =
            HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    // Logs under the tag BackendApiFactory, so Logcat filtered on that tag mixes
                    // this traffic with the backend's.
                    Log.d("BackendApiFactory", "log: http log: $message")
                }
            })
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        interceptor.redactHeader("Authorization")
        return interceptor
    }



}
