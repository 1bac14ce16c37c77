/*
 * Displays a camera's live RTSP stream and opens a session with the camera over a line-based JSON
 * protocol on TCP. In onCreate the whole process is bound to Wi-Fi so sockets reach the camera's
 * local address. The session button starts a worker thread that waits briefly for that binding,
 * sends the command with retries, stores the returned token and then starts the player. The player
 * methods and logToUI post their work to the UI thread, so the worker thread and the network
 * callback can call them. The volatile flag and the token field carry state between those threads.
 */
package com.example.bs10viewer

import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.PlayerView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    // The camera's address: the launching intent's "host" extra, else the camera's own Wi-Fi address.
    private val host by lazy { intent.getStringExtra("host") ?: "192.168.42.1" }
    /**
     * TCP port that sendTcpCommand connects to; the RTSP stream uses port 554, fixed inside
     * rtspUrl.
     */
    private val port = 7878 
    /**
     * Lazy because host reads the intent, which is only valid once the activity is running.
     */
    private val rtspUrl by lazy { "rtsp://$host:554/live" }

    /**
     * Written on the connectivity callback thread and polled by the session thread in
     * waitForWifiBinding, so it needs cross-thread visibility.
     */
    @Volatile 
    private var isWifiBound = false

    private lateinit var playerView: PlayerView
    private lateinit var statusText: TextView
    private var player: ExoPlayer? = null
    /**
     * 0 means no session; the stop button uses this to pick which status to show.
     */
    private var token = 0
    /**
     * Assigned in bindProcessToWifiNetwork during onCreate; onDestroy needs the same instance to
     * unregister it.
     */
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        playerView = findViewById(R.id.playerView)
        statusText = findViewById(R.id.statusText)
        
        val logText = findViewById<TextView>(R.id.logText)
        logText.movementMethod = ScrollingMovementMethod()

        // Registration is asynchronous, so isWifiBound may still be false when the first session
        // attempt begins.
        bindProcessToWifiNetwork()

        findViewById<Button>(R.id.btnSession).setOnClickListener {
            // Socket I/O and sleeps block, so they run off the UI thread; each tap starts another
            // thread.
            Thread { startSessionWithRetry(3) }.start()
        }

        findViewById<Button>(R.id.btnLiveStart).setOnClickListener {
            startRtspPlayer()
            updateStatus("ライブ再生中", Color.parseColor("#008800"))
            logToUI("[INFO] RTSPライブビュー手動再生開始")
        }

        findViewById<Button>(R.id.btnLiveStop).setOnClickListener {
            stopRtspPlayer()
            if (token != 0) {
                updateStatus("接続中 (Token=$token)", Color.parseColor("#0066CC"))
            } else {
                updateStatus("未接続", Color.GRAY)
            }
            logToUI("[INFO] RTSPライブビュー停止")
        }
    }

    fun updateStatus(text: String, color: Int) {
        runOnUiThread {
            statusText.text = text
            statusText.setTextColor(color)
        }
    }

    /**
     * With maxRetries 3, attempts 1, 2 and 3 run with a 1 s pause after the first two only. A
     * failure is a null reply, a parse error or a nonzero rval. Each attempt can take up to 5 s to
     * connect plus 5 s to read.
     */
    private fun startSessionWithRetry(maxRetries: Int) {
        waitForWifiBinding()

        val payloadJson = JSONObject().apply {
            put("msg_id", 257) 
            put("param", "App")
        }.toString()

        for (attempt in 1..maxRetries) {
            updateStatus("接続試行中 ($attempt/$maxRetries)...", Color.parseColor("#FF8C00"))
            logToUI("[INFO] セッション接続試行中... ($attempt/$maxRetries)")

            val respStr = sendTcpCommand(payloadJson)
            
            if (respStr != null) {
                try {
                    val data = JSONObject(respStr)
                    // optInt returns 0 when the key is absent, so a reply without rval is handled
                    // like rval 0.
                    val rval = data.optInt("rval")

                    if (rval == 0) {
                        // Falls back to 1 when the reply has no numeric param, so a successful
                        // session never leaves token at 0.
                        token = data.optInt("param", 1)
                        logToUI("[SUCCESS] トークン取得成功: $token")
                        logToUI("[INFO] ストリーム起動を待機中...")
                        
                        try {
                            // Waits 1.5 s after the session is granted before opening RTSP; an
                            // interrupt only cuts the wait short.
                            Thread.sleep(1500)
                        } catch (e: Exception) {}
                        
                        runOnUiThread {
                            startRtspPlayer()
                            updateStatus("ライブ再生中 (Token=$token)", Color.parseColor("#008800"))
                            logToUI("[INFO] ライブストリームを自動開始しました")
                        }
                        return 
                    }
                } catch (e: Exception) {
                    // After this the loop goes on to the retry branch, just as it does for a null
                    // reply.
                    logToUI("[ERROR] レスポンス解析エラー: ${e.message}")
                }
            }

            if (attempt < maxRetries) {
                logToUI("[WARN] 1秒後に再試行します...")
                try {
                    Thread.sleep(1000)
                } catch (e: Exception) {}
            }
        }
        updateStatus("接続リトライ", Color.RED)
        logToUI("[FAIL] セッションに失敗。ドラレコとの接続をリトライします。")
    }

    private fun waitForWifiBinding() {
        if (!isWifiBound) {
            val startTime = System.currentTimeMillis()
            // Polls every 50 ms for at most 2000 ms, then returns whether bound or not.
            while (!isWifiBound && System.currentTimeMillis() - startTime < 2000) {
                try { Thread.sleep(50) } catch (e: Exception) {}
            }
        }
    }

    /**
     * Opens one connection per command, sends the payload with a trailing newline and returns the
     * first reply line. It returns null on any exception, and readLine also gives null if the peer
     * closes before sending a line.
     */
    private fun sendTcpCommand(jsonPayload: String): String? {
        logToUI("[SEND TCP] $jsonPayload")
        var socket: Socket? = null
        return try {
            socket = Socket()
            socket.connect(InetSocketAddress(host, port), 5000)
            socket.soTimeout = 5000

            val writer = OutputStreamWriter(socket.getOutputStream(), "UTF-8")
            writer.write(jsonPayload + "\n")
            writer.flush()

            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), "UTF-8"))
            val responseLine = reader.readLine()
            logToUI("[RECV TCP] $responseLine")

            responseLine

        } catch (e: Exception) {
            logToUI("[ERROR] TCP通信失敗: ${e.message}")
            null
        } finally {
            // Runs on success and failure alike, so no socket outlives the call.
            try { socket?.close() } catch (e: Exception) {}
        }
    }

    // Binds the whole process to the Wi-Fi network so traffic reaches the camera's local address
    private fun bindProcessToWifiNetwork() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                try {
                    // From here on, every socket in the process, including ExoPlayer's RTSP
                    // connection, goes through this network.
                    cm.bindProcessToNetwork(network)
                    isWifiBound = true
                    logToUI("[SUCCESS] Wi-Fi ネットワークにバインドしました")
                } catch (e: Exception) {
                    isWifiBound = false
                    logToUI("[ERROR] バインド失敗: ${e.message}")
                }
            }
            override fun onLost(network: Network) {
                // Only the flag is cleared; the process binding itself is left in place.
                isWifiBound = false
                logToUI("[WARN] Wi-Fi 接続が切断されました")
            }
        }
        cm.registerNetworkCallback(request, networkCallback)
    }

    private fun startRtspPlayer() {
        runOnUiThread {
            try {
                // Releases any earlier player so that repeated starts leave just one instance.
                stopRtspPlayer() 
                
                player = ExoPlayer.Builder(this).build().apply {
                    addListener(object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) {
                            logToUI("[ERROR] ExoPlayer再生エラー: ${error.message}")
                            updateStatus("再生エラー（再接続してください）", Color.RED)
                            // The player is torn down after an error and is only rebuilt by
                            // another start.
                            stopRtspPlayer() 
                        }
                    })
                }
                playerView.player = player

                val mediaItem = MediaItem.fromUri(rtspUrl)
                val mediaSource = RtspMediaSource.Factory().createMediaSource(mediaItem)

                player?.setMediaSource(mediaSource)
                player?.prepare()
                player?.playWhenReady = true
            } catch (e: Exception) {
                logToUI("[ERROR] RTSP起動例外: ${e.message}")
            }
        }
    }

    /**
     * Posted to the UI thread, so it is safe from the error listener and other threads; nulling
     * the field lets the next start build a new player.
     */
    fun stopRtspPlayer() {
        runOnUiThread {
            try {
                player?.apply {
                    stop()
                    clearMediaItems()
                    release()
                }
                player = null
            } catch (e: Exception) {}
        }
    }

    fun logToUI(msg: String) {
        runOnUiThread {
            // Looks the view up on each call instead of keeping a field for it.
            val tv = findViewById<TextView>(R.id.logText)
            tv.append("$msg\n")
        }
    }

    override fun onStop() {
        super.onStop()
        // Only pauses; the player stays allocated until stopRtspPlayer or onDestroy.
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        // Release is posted to the UI queue, so it runs after onDestroy returns.
        stopRtspPlayer()
    }
}
