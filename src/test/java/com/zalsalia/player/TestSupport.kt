package com.zalsalia.player

import android.os.Looper
import com.zalsalia.player.network.ApiClient
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper in real time until [done] holds, or fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("Timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** Runs the main looper in real time for [ms]. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil(ms + 10_000) { System.currentTimeMillis() >= end }
}

/**
 * A local server answering each request by the first route whose path prefix matches; the app's
 * BASE_URL points at it.
 */
fun server(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            routes.firstOrNull { request.path!!.startsWith(it.first) }?.second?.invoke(request)
                ?: MockResponse().setResponseCode(404)
    }
    start()
    ApiClient.BASE_URL = url("").toString().trimEnd('/')
}

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

/** Saves the pairing that MainActivity saves, and a cached playlist.json of [media] (id to type, in order). */
fun pairedWithCache(vararg media: Pair<String, String>) {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    com.zalsalia.player.util.StorageManager(context).apply { isPaired = true; deviceKey = "k1"; screenId = "s1" }
    if (media.isEmpty()) return
    val videos = java.io.File(context.filesDir, "zalsalia/videos").apply { mkdirs() }
    val list = org.json.JSONArray()
    media.forEachIndexed { order, (id, type) ->
        val file = java.io.File(videos, "$id.mp4").apply { writeText("media $id") }
        list.put(org.json.JSONObject().put("id", id).put("local_path", file.path).put("duration", 1)
            .put("order", order).put("name", id).put("type", type))
    }
    java.io.File(context.filesDir, "zalsalia/playlist.json")
        .writeText(org.json.JSONObject().put("version", "1").put("videos", list).toString())
}
