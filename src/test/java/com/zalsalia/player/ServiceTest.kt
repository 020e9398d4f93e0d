/*
 * Starts SignageService twice while a pairing is saved and checks that the foreground notification
 * uses the app's small icon, that the socket handshake URL carries the screen id and device key as
 * query parameters, and that exactly one report with status running and the saved device key
 * reaches /api/app/report. A stop intent must then make the service stop itself.
 */
package com.zalsalia.player

import android.content.Intent
import com.zalsalia.player.service.SignageService
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    @Test fun startWhilePairedNotifiesReportsOnceAndConnectsTheSocketAndStopStopsIt() {
        pairedWithCache()
        val reports = CopyOnWriteArrayList<JSONObject>()
        val sockets = CopyOnWriteArrayList<String>()
        // The socket route records each request path and answers 400, so only the handshake URL is
        // checked here.
        val server = server(
            "/api/app/report" to { reports.add(JSONObject(it.body.readUtf8())); json("{}") },
            "/socket.io/" to { sockets.add(it.path!!); json("{}", 400) },
        )
        val controller = Robolectric.buildService(SignageService::class.java, Intent(SignageService.ACTION_START))
            .create().startCommand(0, 1)
        // A second start command must not send a second report; the one-second idle before the
        // report assertions gives a duplicate time to arrive.
        controller.startCommand(0, 2)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        idleUntil { reports.isNotEmpty() && sockets.isNotEmpty() }
        assertTrue(sockets[0], sockets[0].contains("screenId=s1&deviceKey=k1"))
        idleFor(1_000)
        assertEquals(listOf("running"), reports.map { it.getString("status") })
        assertEquals("k1", reports[0].getString("deviceKey"))

        controller.withIntent(Intent(SignageService.ACTION_STOP)).startCommand(0, 3)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        server.shutdown()
    }
}
