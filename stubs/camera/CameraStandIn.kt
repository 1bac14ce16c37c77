/*
 * Stand-in for the dash camera, a device that is not rebuilt here: a TCP server on 127.0.0.1:7878
 * that reads one JSON line a connection and answers one JSON line, as MainActivity reads it.
 * msg_id 257 starts a session: rval 0 and a new token in param. Any other msg_id: rval -1.
 */
package camera

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject

class CameraStandIn : Closeable {

    private val server = ServerSocket(7878, 50, InetAddress.getLoopbackAddress())
    private var token = 0

    init {
        Thread {
            while (!server.isClosed) {
                try {
                    server.accept().use { answer(it) }
                } catch (e: Exception) {}
            }
        }.apply { isDaemon = true }.start()
    }

    private fun answer(socket: Socket) {
        val line = BufferedReader(InputStreamReader(socket.getInputStream(), "UTF-8")).readLine() ?: return
        val msgId = JSONObject(line).optInt("msg_id")
        val reply = JSONObject().put("msg_id", msgId)
        if (msgId == 257) reply.put("rval", 0).put("param", ++token) else reply.put("rval", -1)
        val writer = OutputStreamWriter(socket.getOutputStream(), "UTF-8")
        writer.write("$reply\n")
        writer.flush()
    }

    override fun close() = server.close()
}
