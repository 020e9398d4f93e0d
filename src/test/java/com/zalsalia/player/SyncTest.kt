/*
 * Runs MediaSyncManager.syncWithServer against a local server whose playlist text each test swaps.
 * The first test downloads a throttled video and an image, then checks the files, the database
 * rows, the saved playlist.json, the emptied temp folder and the progress reports. It then runs a
 * second sync that drops an item. The second test covers a server error with and without a cached
 * playlist, and a blocked version that carries a notice.
 */
package com.zalsalia.player

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.zalsalia.player.db.AppDatabase
import com.zalsalia.player.network.ApiClient
import com.zalsalia.player.sync.MediaSyncManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val database = Room.databaseBuilder(context, AppDatabase::class.java, "zalsalia_media_db").build()
    private val sync = MediaSyncManager(context, database)
    private val videos = File(context.filesDir, "zalsalia/videos")
    /**
     * The server thread reads this on each request while the test rewrites it, hence volatile.
     */
    @Volatile private var playlist = ""

    private val server = server(
        "/api/screens/device/KEY/playlist" to { json(playlist) },
        "/files/a.mp4" to { MockResponse().setBody(Buffer().write(ByteArray(120_000))).throttleBody(40_000, 300, TimeUnit.MILLISECONDS) },
        "/files/b.jpg" to { MockResponse().setBody("jpeg bytes") },
        "/down" to { json("{}", 500) },
    )

    @After fun tearDown() { server.shutdown(); sync.destroy(); database.close() }

    /**
     * Builds one playlist entry as JSON. The url may be absolute or a path such as /files/b.jpg,
     * which the sync resolves against the API base.
     */
    private fun media(id: String, url: String, order: Int, type: String) =
        """{"id":"$id","url":"$url","name":"$id.$type","duration":5,"order":$order,"type":"$type"}"""

    @Test fun downloadsRecordsAndListsTheMediaThenDeletesWhatWasRemoved() = runBlocking {
        val reports = CopyOnWriteArrayList<List<Any>>()
        sync.onProgress = { done, total, percent, name, speed -> reports.add(listOf(done, total, percent, name, speed)) }
        playlist = """{"playlist_version":"1","orientation":"portrait","videos":[
            ${media("a", server.url("/files/a.mp4").toString(), 0, "video")},${media("b", "/files/b.jpg", 1, "image")}]}"""

        val result = sync.syncWithServer("KEY")

        assertTrue(result.success)
        assertEquals(listOf("a", "b"), result.localVideos.map { it.id })
        assertEquals(listOf("video", "image"), result.localVideos.map { it.type })
        assertEquals("portrait", result.orientation)
        assertEquals(120_000L, File(videos, "a.mp4").length())
        // The image is also stored under its id with an .mp4 extension.
        assertEquals("jpeg bytes", File(videos, "b.mp4").readText())
        assertEquals(setOf("a", "b"), database.mediaDao().getAll().map { it.mediaId }.toSet())
        val saved = JSONObject(File(context.filesDir, "zalsalia/playlist.json").readText()).getJSONArray("videos")
        assertEquals(listOf("a", "b"), (0 until saved.length()).map { saved.getJSONObject(it).getString("id") })
        assertTrue(File(context.filesDir, "zalsalia/temp_downloads").list()!!.isEmpty())
        // (done, total, percent, name, bytes per second): sampled while a.mp4 trickles in, then the final 100 %.
        assertTrue(reports.any { it[1] == 2 && (it[0] as Int) < 2 && it[2] == (it[0] as Int) * 50 && (it[4] as Long) > 0 })
        assertEquals(listOf(2, 2, 100), reports.last().take(3))

        playlist = """{"playlist_version":"2","videos":[${media("b", "/files/b.jpg", 0, "image")}]}"""
        // Version 2 leaves out a, so this sync deletes a.mp4 and its database row.
        assertEquals(listOf("b"), sync.syncWithServer("KEY").localVideos.map { it.id })
        assertFalse(File(videos, "a.mp4").exists())
        assertEquals(listOf("b"), database.mediaDao().getAll().map { it.mediaId })
    }

    @Test fun blockedNoticeAndServerErrorBranches() = runBlocking {
        val base = ApiClient.BASE_URL
        // A server error with nothing cached is a failed result.
        ApiClient.BASE_URL = "$base/down"
        val failed = sync.syncWithServer("KEY")
        assertFalse(failed.success)
        assertTrue(failed.localVideos.isEmpty())

        // A notice is kept; a blocked version returns no videos.
        ApiClient.BASE_URL = base
        playlist = """{"playlist_version":"blocked-7","notice":{"title":"Paused","text":"Call us"},"videos":[${media("b", "/files/b.jpg", 0, "image")}]}"""
        // Version blocked-7 still counts as success, but it yields no local videos, and lastNotice
        // holds the notice's title and text.
        val blocked = sync.syncWithServer("KEY")
        assertTrue(blocked.success)
        assertTrue(blocked.localVideos.isEmpty())
        assertEquals("Paused" to "Call us", sync.lastNotice)

        // With a cache, a server error falls back to the cached playlist.
        playlist = """{"playlist_version":"3","videos":[${media("b", "/files/b.jpg", 0, "image")}]}"""
        // This sync caches version 3, so the failing sync after it returns b from the cache.
        sync.syncWithServer("KEY")
        ApiClient.BASE_URL = "$base/down"
        val cached = sync.syncWithServer("KEY")
        assertTrue(cached.success)
        assertEquals(listOf("b"), cached.localVideos.map { it.id })
    }
}
