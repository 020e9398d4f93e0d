package com.zalsalia.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zalsalia.player.network.ApiClient
import com.zalsalia.player.service.SignageService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs the app in its host, Robolectric, against the server that `zalsalia.baseUrl` names.
 * It does Android's part (starts the activities and the service that the app starts; Robolectric
 * delivers the broadcasts), runs the main looper in real time and prints what the screen shows each
 * time it changes, for `run.seconds` seconds (0: until stopped). Not a test: surefire runs it only
 * when asked by name (README).
 */
@RunWith(RobolectricTestRunner::class)
class PlayerRun {

    private var activity: ActivityController<MainActivity>? = null
    private var service: ServiceController<SignageService>? = null
    private var serviceStarts = 0

    @Test fun run() {
        val seconds = System.getProperty("run.seconds", "0").toLong()
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        println("Player against ${ApiClient.BASE_URL}")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        var shown = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            startWhatTheAppStarted()
            val now = describe()
            if (now != shown) println("[${java.time.LocalTime.now().withNano(0)}] $now")
            shown = now
        }
    }

    private fun startWhatTheAppStarted() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.nextStartedService?.let { intent ->
            if (intent.action == SignageService.ACTION_STOP) println("(service asked to stop)")
            val controller = service ?: Robolectric.buildService(SignageService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++serviceStarts)
            if (shadowOf(controller.get()).isStoppedBySelf) { controller.destroy(); service = null; println("(service stopped)") }
        }
        app.nextStartedActivity?.let { intent ->
            if (intent.component?.className != MainActivity::class.java.name) return println("(activity started: $intent)")
            // A new task (CLEAR_TASK) ends the activity that was there, as Android does.
            val clearTask = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
            activity?.let { old -> if (old.get().isFinishing || clearTask) old.pause().stop().destroy() }
            println("(MainActivity started anew)")
            activity = Robolectric.buildActivity(MainActivity::class.java, Intent(intent)).setup()
        }
    }

    private fun describe(): String {
        val a = activity?.get() ?: return "no activity"
        fun text(id: Int) = a.findViewById<TextView>(id).text
        fun shown(id: Int) = a.findViewById<View>(id).isShown
        return when {
            shown(R.id.pairingLayout) -> "PAIRING code=${text(R.id.pairingCodeText)} qr=${shown(R.id.pairingQrBox)} " +
                "status=${text(R.id.pairingStatusText).toString().replace("\n", " ")}"
            shown(R.id.downloadOverlay) -> "DOWNLOAD ${text(R.id.downloadTitle)} | ${text(R.id.downloadPercent)} | " +
                "${text(R.id.downloadStatus)} | ${text(R.id.downloadDetail)}"
            shown(R.id.idleLayout) -> "IDLE ${text(R.id.idleScreenName)} | ${text(R.id.idleTitle)} | ${text(R.id.idleHint)}"
            shown(R.id.playerLayout) -> "PLAYER orientation=${a.requestedOrientation} " +
                (ShadowLog.getLogsForTag("Player").lastOrNull { it.msg.startsWith(">>>") }?.msg ?: "")
            else -> "nothing shown"
        }
    }
}
