/*
 * Drives PlayerManager directly with image items and records each item start through onVideoStart.
 * It checks that items play sorted by their order field and loop, and that an item whose file is
 * missing is skipped. It also checks that a repeated identical list is ignored, that a changed
 * list continues from the item on screen, and that playRemote passes its URL to the player
 * unchanged.
 */
package com.zalsalia.player

import android.net.Uri
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.zalsalia.player.manager.PlayerManager
import com.zalsalia.player.sync.MediaSyncManager.LocalVideo
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val context = RuntimeEnvironment.getApplication()
    private val playerView = PlayerView(context)
    private val player = PlayerManager(context, playerView, ImageView(context))
    /**
     * The start listener is registered while the fields initialise, before any test calls play.
     */
    private val starts = CopyOnWriteArrayList<String>().also { list -> player.onVideoStart = { list.add(it) } }

    @After fun tearDown() = player.release()

    /**
     * Builds an image LocalVideo shown for seconds; with exists false, the file is never written.
     */
    private fun image(id: String, order: Int, seconds: Int = 1, exists: Boolean = true): LocalVideo {
        val file = File(context.filesDir, "$id.jpg").apply { if (exists) writeText(id) }
        return LocalVideo(id, file.path, seconds, order, id, "image")
    }

    @Test fun clipsPlayInOrderAndLoopSkippingAMissingFile() {
        // The list is b, gone, a with order fields 1, 2, 0. Sorting gives a, b, gone, and gone is
        // skipped, so the loop runs a, b, a, b, a.
        player.play(listOf(image("b", 1), image("gone", 2, exists = false), image("a", 0)))
        idleUntil { starts.size >= 5 }
        assertEquals(listOf("a", "b", "a", "b", "a"), starts.take(5))
    }

    @Test fun anUnchangedLineupIsIgnoredAndAChangedOneKeepsTheClipOnScreen() {
        val (x, a, b, c) = listOf(image("x", 0, 2), image("a", 1, 2), image("b", 2, 2), image("c", 3, 2))
        player.play(listOf(a, b, c))
        idleUntil { starts.isNotEmpty() }
        // Playing the same list again must not restart anything, so after 500 ms only a has
        // started.
        player.play(listOf(a, b, c))
        idleFor(500)
        assertEquals(listOf("a"), starts)

        // a stays: the loop goes on after a, not from the new first clip.
        player.play(listOf(x, a, b, c))
        // x is now first, but a was on screen, so the next start must be b.
        idleUntil { starts.size == 2 }
        assertEquals("b", starts[1])
        // b, on screen, is removed: the clip that followed it comes next.
        player.play(listOf(x, a, c))
        // b was removed while it was showing; c, which followed it, starts next.
        idleUntil { starts.size == 3 }
        assertEquals(listOf("a", "b", "c"), starts)
    }

    @Test fun remoteUrlsArePlayedAsTheyAre() {
        // Only the media item's URI is checked, not that anything loads from it.
        player.playRemote(listOf(LocalVideo("r", "http://127.0.0.1:9/clip.mp4", 10, 0, "r")))
        idleUntil { playerView.player != null }
        assertEquals(Uri.parse("http://127.0.0.1:9/clip.mp4"), playerView.player!!.currentMediaItem!!.localConfiguration!!.uri)
    }
}
