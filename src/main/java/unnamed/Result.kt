/*
 * Wraps the outcome of a repository call in Success or Error. It also turns a failed Retrofit
 * reply into a Throwable whose message comes from the server wherever that message can be read.
 */
package unnamed

import com.google.gson.Gson
import retrofit2.Response

/**
 * The outcome of one repository call: Success carries the data and an optional server message,
 * Error the throwable (readable as exception or error).
 */
sealed class Result<out T> {

    data class Success<out T>(val data: T, val message: String = "") : Result<T>()

    data class Error(val exception: Throwable) : Result<Nothing>() {
        /**
         * The same object as exception under a second name, so callers may read either.
         */
        val error: Throwable get() = exception
    }
}

typealias ResultSuccess<T> = Result.Success<T>

typealias ResultError = Result.Error

/** A 2xx reply that carries a body. */
fun <T> Response<T>.isSuccessfulWithBody(): Boolean = isSuccessful && body() != null

/**
 * The failure of a reply as a Throwable: the message of a BaseModel body, else the message of a
 * JSON error body (non-2xx), else the HTTP reason phrase.
 */
fun <T> Response<T>.formatError(): Throwable {
    val body: Any? = body()
    if (body is BaseModel) {
        return Throwable(body.message)
    }
    // Reading or parsing the error body can throw, for example on a non-JSON page; that yields
    // null and the HTTP reason phrase is used instead. A 404 whose JSON message is "Not found"
    // gives Throwable("Not found").
    val errorMessage = try {
        errorBody()?.string()?.let { Gson().fromJson(it, BaseModel::class.java)?.message }
    } catch (e: Exception) {
        null
    }
    return Throwable(errorMessage ?: message())
}
