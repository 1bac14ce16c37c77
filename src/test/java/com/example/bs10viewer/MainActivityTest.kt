/*
 * Drives MainActivity under Robolectric and checks its views, log, Wi-Fi binding and player
 * against a TCP camera on loopback port 7878. The top-level helpers read views by id and press
 * buttons, and idleUntil waits for text that the app's background threads post to the screen.
 * Tests that need a camera open CameraStandIn or their own ServerSocket before pressing
 * btnSession, and close it with use so the port is free for the next test.
 */
package com.example.bs10viewer

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import camera.CameraStandIn
import com.example.bs10viewer.databinding.ActivityMainBinding
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

/**
 * Idles the main looper with time, in a bounded loop, until [done] holds: the app's own threads
 * reach the screen through it, and ExoPlayer runs on its clock.
 */
fun idleUntil(done: () -> Boolean): Boolean {
    // The wait is bounded: 3000 rounds, each with 50 ms of looper time and 20 ms of real sleep, so
    // it gives up after at least 60 s of sleeping.
    repeat(3000) {
        if (done()) return true
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        // Idling moves only the looper's clock, so the real sleep gives the socket threads time to
        // run.
        Thread.sleep(20)
    }
    // A last check after the final round, so a condition that turns true during the last idle
    // still counts.
    return done()
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * The !! throws if no player is attached to the PlayerView.
 */
fun MainActivity.player() = findViewById<PlayerView>(R.id.playerView).player!!

fun MainActivity.press(id: Int) = findViewById<Button>(id).performClick()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // With no host extra, the live-view test below shows the stream going to 192.168.42.1.
    private fun launch(host: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (host != null) intent.putExtra("host", host)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    // These are the callbacks that the activity registered, so a test can call them directly to
    // simulate Wi-Fi events.
    private fun MainActivity.wifiCallbacks() =
        shadowOf(getSystemService(ConnectivityManager::class.java)).networkCallbacks

    private fun MainActivity.wifiAvailable(network: Network = ShadowNetwork.newInstance(1)) =
        wifiCallbacks().forEach { it.onAvailable(network) }

    @Test
    fun launchShowsTheScreenAndBindsToWifiWhileItLasts() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        for (id in listOf(R.id.playerView, R.id.statusText, R.id.btnSession, R.id.btnLiveStart, R.id.btnLiveStop, R.id.logText)) {
            assertNotNull(activity.findViewById(id))
        }
        val network = ShadowNetwork.newInstance(7)
        activity.wifiAvailable(network)
        // onAvailable must bind the whole process to that same network object.
        assertSame(network, activity.getSystemService(ConnectivityManager::class.java).boundNetworkForProcess)
        assertTrue(idleUntil { "[SUCCESS] Wi-Fi ネットワークにバインドしました" in activity.text(R.id.logText) })
        activity.wifiCallbacks().forEach { it.onLost(network) }
        assertTrue(idleUntil { "[WARN] Wi-Fi 接続が切断されました" in activity.text(R.id.logText) })
        // After recreate exactly one callback is registered, so the destroyed activity's callback
        // does not linger beside the new one.
        controller.recreate()
        assertEquals(1, controller.get().wifiCallbacks().size)
    }

    @Test
    fun liveViewPlaysTheCameraStreamUntilStopped() {
        val activity = launch()
        activity.press(R.id.btnLiveStart)
        val player = activity.player()
        assertTrue(idleUntil { player.isPlaying })
        assertEquals("rtsp://192.168.42.1:554/live", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("ライブ再生中", activity.text(R.id.statusText))
        activity.press(R.id.btnLiveStop)
        // Stopping releases the player; pausing it would not pass this check.
        assertTrue((player as ExoPlayer).isReleased)
        assertEquals("未接続", activity.text(R.id.statusText))
    }

    @Test
    fun viewBindingBindsTheLayoutAndNamesTheFirstMissingView() {
        val activity = launch()
        val binding = ActivityMainBinding.inflate(activity.layoutInflater)
        val bound = listOf(binding.btnLiveStart, binding.btnLiveStop, binding.btnSession, binding.logText, binding.playerView, binding.statusText)
        assertEquals(listOf(R.id.btnLiveStart, R.id.btnLiveStop, R.id.btnSession, R.id.logText, R.id.playerView, R.id.statusText), bound.map { it.id })
        // An empty layout fails on btnLiveStart, the first of the ids in the order listed above.
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(LinearLayout(activity)) }
        assertEquals("Missing required view with ID: com.example.bs10viewer:id/btnLiveStart", error.message)
    }

    @Test
    fun sessionWithTheCameraStartsTheLiveViewWithItsToken() {
        CameraStandIn().use {
            val activity = launch("127.0.0.1")
            activity.wifiAvailable()
            activity.press(R.id.btnSession)
            assertTrue(idleUntil { activity.text(R.id.statusText).startsWith("ライブ再生中 (Token=") })
            val log = activity.text(R.id.logText)
            assertTrue("[SEND TCP] {\"msg_id\":257,\"param\":\"App\"}" in log)
            val token = JSONObject(log.substringAfter("[RECV TCP] ").substringBefore("\n")).getInt("param")
            assertTrue("[SUCCESS] トークン取得成功: $token" in log)
            assertEquals("ライブ再生中 (Token=$token)", activity.text(R.id.statusText))
            val player = activity.player()
            assertTrue(idleUntil { player.isPlaying })
            assertEquals("rtsp://127.0.0.1:554/live", player.currentMediaItem!!.localConfiguration!!.uri.toString())
            activity.press(R.id.btnLiveStop)
            // After a stop the status falls back to the session with the same token, not to 未接続.
            assertEquals("接続中 (Token=$token)", activity.text(R.id.statusText))
        }
    }

    @Test
    fun sessionRetriesOnRefusalBadJsonAndNonZeroRvalThenFails() {
        // Nothing listens on 7878 yet, so every connect is refused, and the log shows attempt
        // (3/3) before [FAIL].
        val refused = launch("127.0.0.1")
        refused.wifiAvailable()
        refused.press(R.id.btnSession)
        assertTrue(idleUntil { refused.text(R.id.statusText) == "接続リトライ" })
        assertTrue("(3/3)" in refused.text(R.id.logText))
        assertTrue("[FAIL]" in refused.text(R.id.logText))

        ServerSocket(7878, 50, InetAddress.getLoopbackAddress()).use { server ->
            Thread {
                // There is one reply per attempt: bad JSON, then rval -4 twice. A fourth accept
                // would leave this thread blocked.
                for (reply in listOf("not json", "{\"rval\":-4}", "{\"rval\":-4}")) {
                    server.accept().use {
                        // The request line is read before the reply is written, so the client's
                        // send finishes before the socket closes.
                        it.getInputStream().bufferedReader().readLine()
                        it.getOutputStream().write("$reply\n".toByteArray())
                    }
                }
            }.start()
            val answered = launch("127.0.0.1")
            answered.wifiAvailable()
            answered.press(R.id.btnSession)
            assertTrue(idleUntil { "[FAIL]" in answered.text(R.id.logText) })
            val log = answered.text(R.id.logText)
            assertTrue("[ERROR] レスポンス解析エラー" in log)
            // Three replies arrived, so both a parse error and a non-zero rval lead to another try
            // instead of stopping at once.
            assertEquals(3, log.split("[RECV TCP]").size - 1)
            assertEquals("接続リトライ", answered.text(R.id.statusText))
        }
    }
}
