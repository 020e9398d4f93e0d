/*
 * Holds one Socket.IO connection to BASE_URL and forwards its events to callbacks the owner sets.
 * The handlers registered in connect read the callback fields when each event arrives, so a setter
 * called after connect still takes effect, and an event with no callback set is dropped. Socket.IO
 * runs these handlers on its own thread, not the main thread. disconnect removes every listener
 * before it disconnects and clears the socket field.
 */
package com.zalsalia.player.network

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/** The dashboard server's Socket.IO connection for one screen, handing each server event to its callback. */
class SocketManager {

    companion object {
        private const val TAG = "Socket"
    }

    private var socket: Socket? = null
    private var onPlaylistUpdate: ((JSONObject) -> Unit)? = null
    private var onScreenConfig: ((JSONObject) -> Unit)? = null
    private var onReboot: (() -> Unit)? = null
    private var onAppUpdateCheck: (() -> Unit)? = null
    private var onConnected: (() -> Unit)? = null
    private var onDisconnected: (() -> Unit)? = null

    fun setOnPlaylistUpdate(callback: (JSONObject) -> Unit) { onPlaylistUpdate = callback }
    fun setOnScreenConfig(callback: (JSONObject) -> Unit) { onScreenConfig = callback }
    fun setOnReboot(callback: () -> Unit) { onReboot = callback }
    fun setOnAppUpdateCheck(callback: () -> Unit) { onAppUpdateCheck = callback }
    fun setOnConnected(callback: () -> Unit) { onConnected = callback }
    fun setOnDisconnected(callback: () -> Unit) { onDisconnected = callback }

    /** Connects to BASE_URL as the screen that screenId and deviceKey name. */
    fun connect(screenId: String, deviceKey: String) {
        val options = IO.Options().apply {
            // The server identifies the screen from this handshake query. With reconnection on,
            // the client retries by itself after a drop, and EVENT_CONNECT fires again on each
            // success.
            query = "screenId=$screenId&deviceKey=$deviceKey"
            reconnection = true
        }
        val s = IO.socket(ApiClient.BASE_URL, options)
        s.on(Socket.EVENT_CONNECT) { onConnected?.invoke() }
        s.on(Socket.EVENT_DISCONNECT) { onDisconnected?.invoke() }
        s.on(Socket.EVENT_CONNECT_ERROR) { args -> Log.w(TAG, "Connect error: ${args.firstOrNull()}") }
        // A missing payload, or one that isn't a JSONObject, arrives as an empty JSONObject, so
        // the callback never receives null.
        s.on("playlist-update") { args -> onPlaylistUpdate?.invoke(args.firstOrNull() as? JSONObject ?: JSONObject()) }
        s.on("screen-config") { args -> onScreenConfig?.invoke(args.firstOrNull() as? JSONObject ?: JSONObject()) }
        s.on("reboot") { onReboot?.invoke() }
        s.on("app-update") { onAppUpdateCheck?.invoke() }
        // The socket is stored before connecting, so disconnect can reach it while the handshake
        // is still pending.
        socket = s
        s.connect()
    }

    fun disconnect() {
        socket?.off()
        socket?.disconnect()
        socket = null
    }
}
