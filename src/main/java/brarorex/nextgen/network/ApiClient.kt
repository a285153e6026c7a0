/*
 * Builds Retrofit services for the broker portal with a caller-chosen timeout and turns Retrofit's
 * callbacks into an ApiCallback's success and error pair. Each service posts its callbacks through
 * a main-looper handler, so callers may touch views in them. Any non-2xx response, empty body or
 * transport failure becomes a single Exception passed to onError.
 */
package brarorex.nextgen.network

import android.os.Handler
import android.os.Looper

import java.util.concurrent.TimeUnit

import brarorex.nextgen.network.models.response.BrokerResponse
import brarorex.nextgen.util.Constants
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of the broker portal (Constants.portalHost); callbacks run on the main thread.
 */
class ApiClient private constructor() {

    companion object {
        /**
         * Created on the first getInstance call, which is synchronized on the companion.
         */
        private var instance: ApiClient? = null

        @Synchronized
        fun getInstance(): ApiClient {
            return instance ?: ApiClient().also { instance = it }
        }
    }

    interface ApiCallback<T> {
        fun onSuccess(data: T)
        fun onError(e: Exception)
    }

    /**
     * Every callback of every service is posted through this handler to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Builds a new OkHttp client and Retrofit instance per call; the timeout applies separately to
     * connecting, reading and writing.
     */
    fun service(timeoutMs: Long): ApiService {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl("http://${Constants.portalHost}/")
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainHandler.post(it) }
            .client(client)
            .build()
            .create(ApiService::class.java)
    }

    fun getBrokers(timeout: Long, callback: ApiCallback<Array<BrokerResponse>>) {
        service(timeout).getBrokers().enqueue(callbackFor(callback))
    }

    fun <T> callbackFor(callback: ApiCallback<T>): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            // A 2xx reply with an empty body also ends in onError.
            if (response.isSuccessful && body != null) {
                callback.onSuccess(body)
            } else {
                // The error body's text becomes the message when it is not blank; otherwise it is
                // e.g. "HTTP 404".
                val detail = response.errorBody()?.string()?.takeIf { it.isNotBlank() }
                callback.onError(Exception(detail ?: "HTTP ${response.code()}"))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Transport failures keep the original throwable as the cause.
            callback.onError(Exception(t.message ?: t.toString(), t))
        }
    }
}
