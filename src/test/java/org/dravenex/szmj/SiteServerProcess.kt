package org.dravenex.szmj

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Runs the stand-in site server of stubs/ on a free local port for one test. */
class SiteServerProcess(folder: File) : AutoCloseable {
    val port = freePort()
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/SiteServer.java", folder.path, port.toString()
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        val deadline = System.currentTimeMillis() + 20_000
        while (!listening(port)) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "SiteServer did not start" }
            Thread.sleep(100)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }

        private fun listening(port: Int) = try {
            Socket("127.0.0.1", port).close()
            true
        } catch (e: Exception) {
            false
        }
    }
}
