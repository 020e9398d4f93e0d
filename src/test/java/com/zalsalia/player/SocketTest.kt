/*
 * Launches a Node server from stubs/server.js on a free port, pairs a screen through its HTTP API,
 * and connects SocketManager with that screen's id and device key. Each admin endpoint is then
 * called in turn, and the test waits for exactly one more callback after each call. Because events
 * are awaited one at a time, the order of the list follows the order of the admin calls, and each
 * entry shows which callback fired.
 */
package com.zalsalia.player

import com.zalsalia.player.network.ApiClient
import com.zalsalia.player.network.SocketManager
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SocketManager against the dashboard stand-in (stubs/server.js), the one server here that speaks Socket.IO. */
@RunWith(RobolectricTestRunner::class)
class SocketTest {
    /**
     * Binding port 0 picks a free port, which is closed again before the Node process is told to
     * use it through PORT.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val base = "http://127.0.0.1:$port"
    /**
     * Standard output and errors are merged into one log file under target.
     */
    private val standIn = ProcessBuilder("node", "stubs/server.js").apply { environment()["PORT"] = "$port" }
        .redirectErrorStream(true).redirectOutput(File("target/stand-in.log")).start()
    private val http = OkHttpClient()
    private val socket = SocketManager()

    @After fun tearDown() { socket.disconnect(); standIn.destroy() }

    /**
     * Sends a GET, or a JSON POST when body is given, and returns the response text. It throws
     * while the Node process is not yet listening, which the first wait in the test relies on.
     */
    private fun call(path: String, body: String? = null): String {
        val request = Request.Builder().url(base + path)
        if (body != null) request.post(body.toRequestBody("application/json".toMediaType()))
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    @Test fun eachServerEventReachesItsCallback() {
        idleUntil { runCatching { call("/admin/state") }.isSuccess }
        // A temporary device id gets a pairing code, /pair with that code completes the pairing,
        // and /admin/state then lists that screen first with its id and deviceKey.
        val code = JSONObject(call("/api/screens/pairing/code", """{"device_temp_id":"t1"}""")).getString("pairing_code")
        call("/pair?code=$code")
        val screen = JSONObject(call("/admin/state")).getJSONArray("screens").getJSONObject(0)
        val id = screen.getString("id")

        val events = CopyOnWriteArrayList<String>()
        socket.setOnConnected { events.add("connected") }
        socket.setOnPlaylistUpdate { events.add("playlist " + it.getString("playlist_version")) }
        socket.setOnReboot { events.add("reboot") }
        socket.setOnScreenConfig { events.add("config " + it.getString("orientation")) }
        socket.setOnAppUpdateCheck { events.add("app-update") }
        // Set before connect so SocketManager opens its connection to the Node server's address.
        ApiClient.BASE_URL = base
        socket.connect(id, screen.getString("deviceKey"))
        idleUntil { "connected" in events }

        // Blocking the screen is expected to arrive as a playlist update with version 2, not as an
        // event of its own.
        call("/admin/screens/$id/block", "{}")
        idleUntil { events.size == 2 }
        call("/admin/screens/$id/reboot", "{}")
        idleUntil { events.size == 3 }
        call("/admin/screens/$id/screen-config", """{"orientation":"portrait"}""")
        idleUntil { events.size == 4 }
        call("/admin/screens/$id/app-update", "{}")
        idleUntil { events.size == 5 }
        assertEquals(listOf("connected", "playlist 2", "reboot", "config portrait", "app-update"), events)
    }
}
