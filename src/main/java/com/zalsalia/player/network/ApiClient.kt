/*
 * Sends the pairing requests to BASE_URL and turns each answer into a model object, using one
 * OkHttp client and one Gson instance. Both public calls build a Request and hand it to enqueue.
 * enqueue runs the request on OkHttp's dispatcher thread and calls exactly one of onSuccess or
 * onError there, so a caller must switch to the main thread before it touches views. shutdown
 * stops the dispatcher's executor and drops pooled connections.
 */
package com.zalsalia.player.network

import com.google.gson.Gson
import com.zalsalia.player.model.PairingResponse
import com.zalsalia.player.model.PairingStatusResponse
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** The dashboard server's pairing calls, asynchronous over OkHttp. */
class ApiClient {

    companion object {
        /**
         * The dashboard server's address, without a trailing slash. A setting: the system property
         * `zalsalia.baseUrl` gives it, else this placeholder does.
         */
        @JvmStatic
        var BASE_URL: String = System.getProperty("zalsalia.baseUrl") ?: "https://dashboard.zalsalia.invalid"
    }

    /**
     * A connect gives up after 15 s and each read after 30 s; both calls share this client and its
     * connection pool.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    fun generatePairingCode(
        deviceTempId: String,
        onSuccess: (PairingResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // The body is {"device_temp_id": deviceTempId}, sent as application/json.
        val body = JSONObject().put("device_temp_id", deviceTempId).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("$BASE_URL/api/screens/pairing/code").post(body).build()
        enqueue(request, PairingResponse::class.java, onSuccess, onError)
    }

    fun checkPairingStatus(
        deviceTempId: String,
        onSuccess: (PairingStatusResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // Request.Builder defaults to GET when no body is set.
        val request = Request.Builder().url("$BASE_URL/api/screens/pairing/status/$deviceTempId").build()
        enqueue(request, PairingStatusResponse::class.java, onSuccess, onError)
    }

    /** Sends the request and hands the parsed answer, or a message for what went wrong, to the caller. */
    private fun <T> enqueue(request: Request, type: Class<T>, onSuccess: (T) -> Unit, onError: (String) -> Unit) {
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError(e.message ?: "Network error")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path. Because use is inline, the early returns
                // inside it return from onResponse itself.
                val parsed = response.use {
                    // A non-2xx status such as 404 becomes "Server returned 404", and the body is
                    // not parsed.
                    if (!it.isSuccessful) return onError("Server returned ${it.code}")
                    try {
                        // Gson returns null for a null or empty body, which falls through to
                        // "Empty response" below.
                        gson.fromJson(it.body?.string(), type)
                    } catch (e: Exception) {
                        // Malformed JSON, a body that doesn't fit type, or a failed body read ends
                        // here with the exception's message.
                        return onError("Bad response: ${e.message}")
                    }
                } ?: return onError("Empty response")
                onSuccess(parsed)
            }
        })
    }

    fun shutdown() {
        // The executor finishes calls already queued but takes no new ones; evictAll closes idle
        // pooled connections.
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }
}
