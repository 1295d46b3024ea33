/*
 * Wraps a Retrofit call in a platform Loader so that its outcome comes back through deliverResult.
 * Starting the loader does nothing by itself. Only forceLoad enqueues the call asynchronously. A
 * successful response delivers the parsed body. HTTP errors, parsing exceptions and transport
 * failures are each turned into an ErrorResponseModel that is delivered in place of T. Receivers
 * tell failure from success by checking the delivered object's type, since there is no separate
 * error callback.
 */
package com.pellebex.infra.netio

import android.content.Context
import android.content.Loader

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pellebex.R
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.response.ErrorResponseModel

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.internal.http2.StreamResetException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * The loader should be force-loaded only once, because a Retrofit Call can be enqueued only once.
 */
class APILoader<T : BaseModel>(context: Context, call: Call<out T>) : Loader<T>(context) {

    // DataRequest keeps every loader as APILoader<BaseModel> while the calls return subtypes.
    @Suppress("UNCHECKED_CAST")
    private val call: Call<T> = call as Call<T>

    private val TAG: String = APILoader::class.java.simpleName

    /**
     * Only calls super, so starting or restarting the loader never sends the request.
     */
    override fun onStartLoading() {
        super.onStartLoading()
    }

    /**
     * Sends the request each time forceLoad runs.
     */
    override fun onForceLoad() {
        super.onForceLoad()
        retroCall()
    }

    private fun retroCall() {

        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                try {
                    if (response.isSuccessful) {
                        // For an empty success body such as a 204, body() is null, and that null
                        // is delivered as is.
                        deliverResult(response.body())
                    } else {
                        var error = ErrorResponseModel()
                        val gson: Gson

                        // Only a 500 response has its error body parsed as JSON. For example, a
                        // 404 delivers an error whose messageText is the HTTP reason phrase.
                        if (response.code() == 500) {
                            gson = GsonBuilder().create()
                            error = gson.fromJson<ErrorResponseModel>(
                                response.errorBody()!!.string(),
                                ErrorResponseModel::class.java
                            )
                        } else
                            error!!.messageText = response.message()

                        // T is erased, so this cast is not checked at runtime and the error model
                        // reaches the receiver typed as T.
                        deliverResult(error as T)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Error JSON is built by hand: double quotes are stripped from the message and
                    // a period is appended. For example, Bad "x" becomes messageText "Bad x.", and
                    // a null message becomes "null.".
                    val gson = GsonBuilder().create()
                    val error = gson.fromJson<ErrorResponseModel>(
                        "{\"messageText\" : \""+ e.message?.replace("\"", "") + ".\"}",
                        ErrorResponseModel::class.java
                    )
                    deliverResult(error as T)
                }
            }

            // Reached when no HTTP response was obtained at all.
            override fun onFailure(call: Call<T>, throwable: Throwable) {
                // Log error here since request failed
                throwable.printStackTrace()

                val error: ErrorResponseModel

                // Any IOException, HttpException or IllegalStateException is reported with the
                // localized connection-failure string, and the original message is discarded.
                if (throwable is UnknownHostException || throwable is HttpException || throwable is ConnectException || throwable is StreamResetException || throwable is SocketTimeoutException || throwable is IOException || throwable is IllegalStateException) {
                    var message = context.getString(R.string.failed_to_connect_to_server)
                    var gson = GsonBuilder().create()
                    error = gson.fromJson<ErrorResponseModel>(
                        "{\"messageText\" : \""+ message + "\"}",
                        ErrorResponseModel::class.java
                    )

                    deliverResult(error as T)
               } else {
                    // Other throwables keep their own message, with quotes removed and a period
                    // added, as in the catch block above.
                    if(throwable.message != null) {
                        val gson = GsonBuilder().create()
                        val error = gson.fromJson<ErrorResponseModel>(
                            "{\"messageText\" : \"" + throwable.message?.replace("\"", "") + ".\"}",
                            ErrorResponseModel::class.java
                        )
                        deliverResult(error as T)

                    } else {
                        // Without a message, the text of the cause is used instead. A null cause
                        // yields "null.".
                        val gson = GsonBuilder().create()
                        val error = gson.fromJson<ErrorResponseModel>(
                            "{\"messageText\" : \""+ throwable.cause.toString() + ".\"}",
                            ErrorResponseModel::class.java
                        )
                        deliverResult(error as T)
                    }
                }

            }
        })
    }

}
