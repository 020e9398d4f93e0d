/*
 * Runs a paired MainActivity against a heartbeat that answers 404, 200, 404, 404, 404 and then
 * 200. The player must survive the misses until a third miss in a row, which must clear the
 * pairing and show a newly fetched code.
 */
package com.zalsalia.player

import android.view.View
import com.zalsalia.player.util.StorageManager
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {

    /** Waits out the loop's real 60 s between heartbeats: four minutes. */
    @Test fun threeMissingAnswersInARowGoBackToPairingAndASuccessStartsTheCountAgain() {
        pairedWithCache()
        val answers = listOf(404, 200, 404, 404, 404)
        val beats = AtomicInteger()
        val server = server(
            "/api/screens/heartbeat/k1" to { json("{}", answers.getOrElse(beats.getAndIncrement()) { 200 }) },
            "/api/screens/pairing/code" to { json("""{"pairing_code":"AGAIN1"}""") },
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        idleUntil(200_000) { beats.get() == 4 }
        idleFor(1_000)
        // After four beats there are only two misses in a row since the 200, so the player must
        // still be shown.
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.playerLayout).visibility)

        // The fifth beat, one loop interval later, is the third 404 in a row.
        idleUntil(70_000) { controller.get().findViewById<View>(R.id.pairingLayout).visibility == View.VISIBLE }
        val storage = StorageManager(controller.get())
        assertFalse(storage.isPaired)
        assertEquals("", storage.deviceKey)
        idleUntil { controller.get().findViewById<android.widget.TextView>(R.id.pairingCodeText).text.toString() == "AGAIN1" }
        controller.pause().stop().destroy()
        server.shutdown()
    }
}
