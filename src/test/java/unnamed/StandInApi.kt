/*
 * Connects the app's Retrofit ApiService to an ApiStandInServer for tests, and unwraps Result
 * values in assertions. Each StandInApi owns its server until stop is called. value and failure
 * turn the wrong kind of Result into an AssertionError.
 */
package unnamed

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.server.ApiStandInServer

/**
 * The stand-in server on a free port and a real ApiService on it. token is sent as the Bearer
 * token when set; inBodyErrors turns every HTTP status into 200, as a backend that reports errors
 * only in the body would; a prefix puts every path under it, where the server serves none.
 */
class StandInApi(var token: String? = null, private val inBodyErrors: Boolean = false, prefix: String = "") {
    private val server = ApiStandInServer.start(0)

    val service: ApiService = Retrofit.Builder()
        .baseUrl(server.baseUrl() + prefix)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = token?.let { chain.request().newBuilder().header("Authorization", "Bearer $it").build() }
            val response = chain.proceed(request ?: chain.request())
            // Only the status code changes; the body stays as the server sent it.
            if (inBodyErrors) response.newBuilder().code(200).build() else response
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun stop() = server.stop()
}

fun <T> Result<T>.value(): T = when (this) {
    is ResultSuccess -> data
    is ResultError -> throw AssertionError("expected success", exception)
}

fun Result<*>.failure(): String? = when (this) {
    is ResultSuccess -> throw AssertionError("expected an error, got $data")
    is ResultError -> error.message
}
