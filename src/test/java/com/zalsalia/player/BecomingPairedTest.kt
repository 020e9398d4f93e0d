/*
 * Takes a fresh, unpaired MainActivity through pairing against a scripted server. The first status
 * poll answers expired, which must lead to a second pairing code, and the next poll answers
 * paired. The test then checks what pairing leaves behind: the saved key, id, orientation and
 * cached screen, the player layout shown in the requested orientation, and SignageService started.
 * Last, a first heartbeat and playlist sync must follow, and with an empty video list they end on
 * the idle layout.
 */
package com.zalsalia.player

import android.content.pm.ActivityInfo
import android.view.View
import com.zalsalia.player.service.SignageService
import com.zalsalia.player.util.StorageManager
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BecomingPairedTest {

    @Test fun anExpiredCodeIsRenewedAndPairedSavesTheScreenAndStartsThePlayer() {
        // The counters are atomic because the server's handlers increment them on other threads
        // while the test thread reads them.
        val codes = AtomicInteger()
        val polls = AtomicInteger()
        val beats = AtomicInteger()
        val syncs = AtomicInteger()
        val server = server(
            "/api/screens/pairing/code" to { json("""{"pairing_code":"C${codes.incrementAndGet()}"}""") },
            "/api/screens/pairing/status/" to {
                // Only the first poll expires: poll 1 gets expired, and poll 2 and later get
                // paired with key k1 and orientation landscape_reverse.
                if (polls.incrementAndGet() == 1) json("""{"status":"expired"}""")
                else json("""{"status":"paired","screen":{"id":"s1","name":"Lobby","deviceKey":"k1","orientation":"landscape_reverse"}}""")
            },
            "/api/screens/heartbeat/k1" to { json("{}").also { beats.incrementAndGet() } },
            "/api/screens/device/k1/playlist" to { json("""{"playlist_version":"1","videos":[]}""").also { syncs.incrementAndGet() } },
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        // Two codes after a single poll show that the expired answer asked for a new code.
        idleUntil(12_000) { polls.get() == 1 && codes.get() == 2 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairingLayout).visibility)

        idleUntil(12_000) { activity.findViewById<View>(R.id.playerLayout).visibility == View.VISIBLE }
        val storage = StorageManager(activity)
        assertTrue(storage.isPaired)
        assertEquals("k1", storage.deviceKey)
        assertEquals("s1", storage.screenId)
        assertEquals("landscape_reverse", storage.orientation)
        assertEquals("Lobby", storage.getCachedScreen()?.name)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pairingLayout).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
        // Robolectric records started services; this takes the first one, which must be
        // SignageService.
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(SignageService::class.java.name, service.component?.className)
        // The heartbeat and playlist paths contain k1, so they are hit only once the key from
        // pairing is in use.
        idleUntil { beats.get() == 1 && syncs.get() >= 1 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.idleLayout).visibility)
        controller.pause().stop().destroy()
        server.shutdown()
    }
}
