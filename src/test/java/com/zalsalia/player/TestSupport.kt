package com.zalsalia.player

import android.os.Looper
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

/** Moves the main looper's clock on by [ms], letting background work answer in between. */
fun idleFor(ms: Long) {
    repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/** A local server answering each request by the first route whose path prefix matches. */
fun server(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            routes.firstOrNull { request.path!!.startsWith(it.first) }?.second?.invoke(request)
                ?: MockResponse().setResponseCode(404)
    }
    start()
}

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
