/*
 * Builds the panel client. An OkHttp client adds the X-Dev-Token header to every request and, when
 * debug is on, logs full bodies; a kotlinx.serialization converter maps JSON to PanelApi's types.
 * Every createPanel call builds a fresh client and Retrofit instance.
 */
package vip.sevenmedia.player.data.remote

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitFactory {
    /**
     * Unknown keys are ignored, and a null sent for a non-null field falls back to its default.
     * With explicitNulls off, null properties are omitted from encoded bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

    /** The panel client: [devToken] goes in the X-Dev-Token header, [debug] logs each exchange. */
    fun createPanel(baseUrl: String, devToken: String, debug: Boolean): PanelApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("X-Dev-Token", devToken).build())
            }
            .apply { if (debug) addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)) }
            .build()
        // Retrofit requires baseUrl to end in '/'. PanelApi's paths such as "api/device/register"
        // are relative and resolve against it.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(PanelApi::class.java)
    }
}
