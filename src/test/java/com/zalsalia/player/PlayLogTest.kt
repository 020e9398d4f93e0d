/*
 * Tests how plays reach log-play. Each clip start is posted at once. A play the server doesn't
 * confirm is appended to play_log_queue.jsonl as one JSON line, and the file keeps the newest
 * 50,000 lines. A successful heartbeat sends the queue oldest first, drops entries the server
 * refuses with 404, and stops at a 503, which keeps that entry and the rest. run starts an
 * activity against a fixed heartbeat status and scripted log-play answers, then waits until its
 * condition holds.
 */
package com.zalsalia.player

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayLogTest {
    private val queue = File(RuntimeEnvironment.getApplication().filesDir, "play_log_queue.jsonl")
    /**
     * The server handler adds to this list on its own thread, hence a copy-on-write list.
     */
    private val plays = CopyOnWriteArrayList<JSONObject>()

    private fun run(heartbeat: Int, logAnswers: List<Int>, until: () -> Boolean) {
        val server = server(
            "/api/screens/heartbeat/k1" to { json("{}", heartbeat) },
            "/api/screens/device/k1/log-play" to {
                plays.add(JSONObject(it.body.readUtf8()))
                // plays.size - 1 is this request's index, so the first post gets logAnswers[0],
                // and posts beyond the list get 200.
                json("{}", logAnswers.getOrElse(plays.size - 1) { 200 })
            },
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil(done = until)
        controller.pause().stop().destroy()
        server.shutdown()
    }

    @Test fun eachClipStartIsPostedAndAnUnconfirmedOneIsQueuedNewestKept() {
        pairedWithCache("clip" to "image")
        // Prefills the queue with 50,000 lines, so one more entry must push out the oldest.
        queue.writeText((0 until 50_000).joinToString("\n", postfix = "\n") { """{"m":"old","t":$it}""" })
        // The 1st and 3rd plays are confirmed, the 2nd is not; heartbeats fail, so nothing is flushed.
        run(heartbeat = 503, logAnswers = listOf(200, 500, 200)) { plays.size >= 3 }

        assertEquals("clip", plays[0].getString("mediaId"))
        val lines = queue.readLines()
        // The count stays 50,000: t=0 was dropped, t=1 is now first, and the unconfirmed second
        // play is last.
        assertEquals(50_000, lines.size)
        assertEquals("""{"m":"old","t":1}""", lines.first())
        assertEquals(JSONObject().put("m", "clip").put("t", plays[1].getLong("playedAt")).toString(), lines.last())
    }

    @Test fun aSuccessfulHeartbeatSendsTheQueueOldestFirstDropsRefusedOnesAndStopsAtATransientFailure() {
        pairedWithCache()
        queue.writeText("abcd".mapIndexed { t, m -> """{"m":"$m","t":$t}""" }.joinToString("\n", postfix = "\n"))
        // Entry a is accepted and b is refused with 404, so both leave the queue; c gets 503, so c
        // and d remain.
        run(heartbeat = 200, logAnswers = listOf(200, 404, 503)) { plays.size == 3 && queue.readLines().size == 2 }

        assertEquals(listOf("a", "b", "c"), plays.map { it.getString("mediaId") })
        assertEquals(listOf(0L, 1L, 2L), plays.map { it.getLong("playedAt") })
        assertEquals(listOf("""{"m":"c","t":2}""", """{"m":"d","t":3}"""), queue.readLines())
    }
}
