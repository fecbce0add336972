/*
 * Builds a BackendApi proxy for a backend URL that is either passed in directly or looked up
 * through Settings. Every create() call assembles a new OkHttp client with 60-second connect and
 * read timeouts and two body-level loggers. It then binds a lenient Gson converter to the base
 * URL.
 */
package fr.belneria.network

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.google.gson.GsonBuilder
import fr.belneria.utils.Settings
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class BackendApiFactory(private val backendUrl: String) {
    private companion object {
        @Deprecated("This is just for sample to work properly. This timeout setting is not recommended on production code.")
        private const val TIMEOUT_SECONDS = 60L
    }

    @Throws(PackageManager.NameNotFoundException::class)
    constructor(context: Context) : this(Settings(context).getBackendUrl())

    fun create(): BackendApi {

        val logging = HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BODY)

        // Only the connect and read timeouts are raised, so writes keep OkHttp's ten-second
        // default.
        val client =
            OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addNetworkInterceptor(httpLoggingInterceptor())
                .build()

        val apiInterface = Retrofit.Builder()
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder()
                        .setLenient()
                        .create()
                )
            )
            .baseUrl(backendUrl)
            .client(client)
            .build()
            .create(BackendApi::class.java)

        return apiInterface
    }

    private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
        val interceptor =
            HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Log.d("BackendApiFactory", "log: http log: $message")
                }
            })
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        return interceptor
    }
}
