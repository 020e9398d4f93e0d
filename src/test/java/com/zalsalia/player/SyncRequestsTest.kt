/*
 * Checks that MainActivity merges playlist sync requests: while one pass is held on the server,
 * any number of further requests lead to only one more pass. The playlist route counts each
 * request and then blocks on a semaphore until the test releases it, so passes can be counted one
 * at a time.
 */
package com.zalsalia.player

import android.content.Intent
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRequestsTest {

    @Test fun playlistUpdatesDuringASyncMakeExactlyOneMorePass() {
        pairedWithCache()
        val passes = AtomicInteger()
        val release = Semaphore(0)
        val server = server("/api/screens/device/k1/playlist" to {
            passes.incrementAndGet()
            release.tryAcquire(20, TimeUnit.SECONDS)
            json("""{"playlist_version":"1","videos":[]}""")
        })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        // The start's sync is held; the resume's request is merged into one more pass.
        idleUntil { passes.get() == 1 }
        release.release()
        idleUntil { passes.get() == 2 }
        // Two update broadcasts during the second held pass must cause a single third pass. Ten
        // spare permits then let any further request finish at once, and the count must still be 3
        // after 1.5 seconds.
        repeat(2) {
            activity.sendBroadcast(Intent("com.zalsalia.player.PLAYLIST_UPDATE").putExtra("data", "{}").setPackage(activity.packageName))
        }
        idleFor(200)
        release.release()
        idleUntil { passes.get() == 3 }
        release.release(10)
        idleFor(1_500)
        assertEquals(3, passes.get())
        controller.pause().stop().destroy()
        server.shutdown()
    }
}
