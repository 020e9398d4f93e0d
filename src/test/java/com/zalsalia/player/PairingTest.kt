/*
 * Tests how the unpaired screen handles its code. A fetched code and its QR image must appear, the
 * request must be a POST with the device's temporary id, and the code must be renewed after its
 * 300 s lifetime. A failed request must show its error and be retried after five seconds. Each
 * test builds its own activity through start, and tearDown destroys it so its loops stop.
 */
package com.zalsalia.player

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private var controller: ActivityController<MainActivity>? = null

    /**
     * The ?. chain skips teardown when a test failed before start built an activity.
     */
    @After fun tearDown() { controller?.pause()?.stop()?.destroy() }

    private fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get()
    }

    @Test fun unpairedStartShowsTheServersCodeAndItsQrCodeAndRenewsItEveryFiveMinutes() {
        val asked = AtomicInteger()
        val server = server("/api/screens/pairing/code" to {
            json(if (asked.incrementAndGet() == 1) """{"pairing_code":"K7P2QX","expires_in":300}""" else """{"pairing_code":"N3WC0D"}""")
        })
        // The time is taken before start, so the 290 s mark below counts from before the first
        // fetch.
        val started = SystemClock.uptimeMillis()
        val activity = start()
        val code = activity.findViewById<TextView>(R.id.pairingCodeText)
        idleUntil { code.text.toString() == "K7P2QX" }

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairingLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playerLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairingQrBox).visibility)
        assertNotNull(activity.findViewById<ImageView>(R.id.pairingQr).drawable)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertTrue(request.body.readUtf8().contains("\"device_temp_id\":\"android_"))

        // Advances the looper to 290 s after start, which is inside the 300 s expiry, so there
        // must be no second fetch yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 290_000 - SystemClock.uptimeMillis()))
        idleFor(300)
        assertEquals(1, asked.get())
        // Ten more seconds pass the 300 s mark (290 + 10 = 300), so the renewal runs and its code
        // replaces K7P2QX.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        idleUntil { code.text.toString() == "N3WC0D" }
        server.shutdown()
    }

    @Test fun aServerErrorIsShownAndRetriedAfterFiveSeconds() {
        val asked = AtomicInteger()
        val server = server("/api/screens/pairing/code" to {
            if (asked.incrementAndGet() == 1) json("{}", 500) else json("""{"pairing_code":"R3TRY1"}""")
        })
        val activity = start()
        val status = activity.findViewById<TextView>(R.id.pairingStatusText)
        idleUntil { status.text.startsWith("Error:") }
        // The text is ApiClient's "Server returned 500" plus a retry line, and the QR box stays
        // hidden while there is no code.
        assertEquals("Error: Server returned 500\nRetrying...", status.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pairingQrBox).visibility)

        // At 4.5 s the retry must not have run yet; once it runs, the second answer supplies
        // R3TRY1.
        idleFor(4_500)
        assertEquals(1, asked.get())
        idleUntil { activity.findViewById<TextView>(R.id.pairingCodeText).text.toString() == "R3TRY1" }
        assertEquals(2, asked.get())
        server.shutdown()
    }
}
