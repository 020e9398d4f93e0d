/*
 * Checks that a paired start with a cached two-item playlist begins playing the first cached file,
 * while every /api/ request hangs without an answer.
 */
package com.zalsalia.player

import android.net.Uri
import androidx.media3.ui.PlayerView
import java.io.File
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineFirstTest {

    @Test fun aPairedStartPlaysTheCachedPlaylistBeforeTheServerAnswers() {
        pairedWithCache("first" to "video", "second" to "video")
        // NO_RESPONSE keeps each request open, so whatever plays must come from the cache.
        val server = server("/api/" to { json("{}").setSocketPolicy(SocketPolicy.NO_RESPONSE) })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val playerView = controller.get().findViewById<PlayerView>(R.id.playerView)

        idleUntil(3_000) { playerView.player != null }
        val first = File(controller.get().filesDir, "zalsalia/videos/first.mp4")
        // The current media item must point at the file under filesDir, not at any remote URL.
        assertEquals(Uri.fromFile(first), playerView.player!!.currentMediaItem!!.localConfiguration!!.uri)
        controller.pause().stop().destroy()
        server.shutdown()
    }
}
