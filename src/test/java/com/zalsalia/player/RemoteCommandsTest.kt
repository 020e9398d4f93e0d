/*
 * Sends MainActivity the broadcasts that remote commands arrive as, and checks their effects.
 * screen-config must save the orientation string as given and map it to a requested orientation.
 * Portrait names give portrait or reverse portrait, in any case, as "Portrait" shows.
 * landscape_reverse gives reverse landscape, and other names, such as sideways, give landscape.
 * REBOOT must start MainActivity in a new, cleared task and finish this one.
 */
package com.zalsalia.player

import android.content.Intent
import android.content.pm.ActivityInfo
import com.zalsalia.player.util.StorageManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteCommandsTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server and
     * activity.
     */
    private val server = server()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @After fun tearDown() { controller.pause().stop().destroy(); server.shutdown() }

    private fun broadcast(action: String, data: String? = null) {
        // setPackage keeps the broadcast inside this app, and the short idle lets the receiver run
        // before the assertions.
        activity.sendBroadcast(Intent(action).putExtra("data", data).setPackage(activity.packageName))
        idleFor(100)
    }

    @Test fun screenConfigSavesAndAppliesTheOrientation() {
        val cases = listOf(
            "portrait_normal" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "portrait_reverse" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            "Portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "landscape_reverse" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "sideways" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        )
        for ((orientation, expected) in cases) {
            // Resetting first means each case proves its own mapping rather than one left over
            // from the previous case.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            broadcast("com.zalsalia.player.SCREEN_CONFIG", JSONObject().put("orientation", orientation).toString())
            assertEquals(orientation, StorageManager(activity).orientation)
            assertEquals(orientation, expected, activity.requestedOrientation)
        }
    }

    @Test fun rebootStartsAFreshTaskAndFinishesThisOne() {
        broadcast("com.zalsalia.player.REBOOT")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        assertTrue(activity.isFinishing)
    }
}
